/*
 * Decodes the tag's reply to the GetMeasurements command. Bytes 6-7 give the offset of the first
 * returned value, byte 8 the number of raw 16-bit values, and byte 9 the format; the values start
 * at byte 12. getMeasurements groups these values into Measurement objects according to the
 * format. It timestamps each one from a start time and interval passed in by the caller.
 */
package de.renrator.telidnfcloggerdemo.Response;

import de.renrator.telidnfcloggerdemo.Helper.Measurement;
import de.renrator.telidnfcloggerdemo.Helper.SensorValue;
import de.renrator.telidnfcloggerdemo.Helper.Utils;

import java.util.Date;

/****************************************************************************************************
 * The GetMeasurements - Response                                                                   *
 ****************************************************************************************************/
public class GetMeasurementsResponse {
    byte[] data;
    int length;

    public GetMeasurementsResponse(byte[] _contents) {
        data = _contents;
        length = -12;
    }

    /**
     * True only when the count byte at index 8 is present; shorter payloads carry no measurement
     * data.
     */
    public boolean isDataReady() {
        return data.length > 8;
    }

    public int getOffset() {
        // Integer.MAX_VALUE marks a payload too short to carry an offset.
        int result = Integer.MAX_VALUE;
        if(data.length > 7) {
            result = Utils.bytesToInt(new byte[]{data[6],  data[7]});
        }
        return result;
    }

    public int getCount() {
        int result = 0;
        if(data.length > 8) {
            // Read unsigned, so one reply holds at most 255 raw values.
            result = data[8] & 0xff;
        }
        return result;
    }

    public byte getFormat() {
        // Requires a payload of at least 10 bytes, or the array access throws
        // ArrayIndexOutOfBoundsException.
        return data[9];
    }

    /**
     * Returns null for any format other than 0, 2 or 3. Each raw value is two bytes, read from
     * index 12 onward, and the payload must hold all the values the count announces.
     */
    public Measurement[] getMeasurements(Date _startTime, int _intervalInSeconds) {
        Measurement[] result = null;
        int dataPointer = 12;               // measurement data starts here in data from tag
        switch (getFormat()) {
            case 0:
                // temperature (in 0.1°C)
                result = new Measurement[getCount()];
                for(int i = 0; i < result.length; i++) {
                    // Sample i of this reply is taken at the start time plus (offset + i)
                    // intervals: offset 10, interval 60 s and i = 2 give the start plus 720 s.
                    result[i] = new Measurement(new Date(_startTime.getTime() + ((getOffset() + i) * _intervalInSeconds * 1000L)));
                    int t = Utils.bytesToInt(new byte[]{data[dataPointer], data[dataPointer + 1]});
                    // Values are signed 16-bit tenths: raw 65526 becomes -10, that is -1.0 °C.
                    if (t >= 32768)
                        t = t - 65536;
                    result[i].addSensorValue(new SensorValue(t / 10.0f, "°C"));
                    dataPointer += 2;
                }
                break;
            case 2:
                // combination of humidity (in 0.1%rh) and temperature (in 0.1°C)
                result = new Measurement[getCount() / 2];
                for(int i = 0; i < result.length; i++) {
                    result[i] = new Measurement(new Date(_startTime.getTime() + ((getOffset() / 2 + i ) * _intervalInSeconds * 1000L)));
                    int t = Utils.bytesToInt(new byte[]{data[dataPointer], data[dataPointer + 1]});
                    if (t >= 32768) {
                        t = t - 65536;
                    }
                    result[i].addSensorValue(new SensorValue(t / 10.0f, "%"));
                    dataPointer += 2;
                    t = Utils.bytesToInt(new byte[]{data[dataPointer], data[dataPointer + 1]});
                    if (t >= 32768) {
                        t = t - 65536;
                    }
                    result[i].addSensorValue(new SensorValue(t / 10.0f, "°C"));
                    dataPointer += 2;
                }
                break;
            case 3:
                // combination of 3 temperatures (each in 0.1°C)
                result = new Measurement[getCount() / 3];
                for(int i = 0; i < result.length; i++) {
                    result[i] = new Measurement(new Date(_startTime.getTime() + ((getOffset()/3 + i ) * _intervalInSeconds * 1000L)));
                    for (int j = 0; j < 3; j++) {
                        int t = Utils.bytesToInt(new byte[]{data[dataPointer], data[dataPointer + 1]});
                        if (t >= 32768) {
                            t = t - 65536;
                        }
                        result[i].addSensorValue(new SensorValue(t / 10.0f, "°C"));
                        dataPointer += 2;
                    }
                }
                break;
        }

        return result;
    }
}
