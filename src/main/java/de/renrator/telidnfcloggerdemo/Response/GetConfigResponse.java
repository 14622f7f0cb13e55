/*
 * Decodes the tag's reply to the GetConfig command from its raw payload. Each accessor reads a
 * fixed byte range and returns zero or false when the payload is too short to hold it. The local
 * clock is sampled once, when the object is built. getDeviation and getPpm compare the tag's clock
 * and start time against that instant rather than against the time they are called.
 */
package de.renrator.telidnfcloggerdemo.Response;

import de.renrator.telidnfcloggerdemo.Helper.Utils;

import java.io.Serializable;
import java.util.Date;

/****************************************************************************************************
 * The GetConfig-Response                                                                           *
 ****************************************************************************************************/
public class GetConfigResponse implements Serializable {
    private byte[] data;
    private int currentTime;


	GetConfigResponse(byte[] _contents) {
        data = _contents;
        // Sampled here so that repeated calls to getDeviation and getPpm give the same result.
        currentTime = (int) (System.currentTimeMillis() / 1000L);
	}

	// bytes 6-9 - start time (epoch seconds)
	private int getStartEpoch() {
        int result = 0;
        if(data.length > 9) {
            result = Utils.bytesToInt(new byte[]{data[6], data[7], data[8], data[9]});
        }
        return result;
    }

	/**
	 * A payload too short for the start field gives the epoch itself (time 0).
	 */
	public Date getStart() {
        return new Date(getStartEpoch() * 1000L);
	}

    // bytes 10-11 - interval
	public int getIntervalInSec() {
        int result = 0;
        if(data.length > 11) {
            result = Utils.bytesToInt(new byte[]{data[10], data[11]});
        }
        return result;
	}

    // bytes 12-13 - is number of measurements limited
    public boolean countIsLimited() {
        boolean result = false;
        if(data.length > 13) {
            // Zero means no limit; any positive value counts as a limit.
            int maxCount = Utils.bytesToInt(new byte[]{data[12], data[13]});
            if(maxCount > 0) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    // bytes 12-13 - is number of measurements limited and is the limit reached
    public boolean countLimitIsReached() {
        boolean result = false;
        if(data.length > 13) {
            int maxCount = Utils.bytesToInt(new byte[]{data[12], data[13]});
            // The limit is reached once the stored value count from bytes 18-19 is at least the
            // limit: a limit of 100 with 100 stored gives true, and with 99 stored gives false.
            if(maxCount > 0 && maxCount <= getCount()) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    // bytes 14-15 - limit minimum
    public float getMinimum() {
        float result = 0.0F;
        if(data.length > 15) {
            int t = Utils.bytesToInt(new byte[]{data[14], data[15]});
            // Raw values from 32768 up are negative 16-bit two's complement, in tenths: raw 65436
            // becomes -100, giving -10.0, and raw 255 gives 25.5.
            if (t >= 32768) {
                t = t - 65536;
            }
            result = t / 10.0f;
        }
        return result;
    }

    // bytes 16-17 - limit maximum
    public float getMaximum() {
        float result = 0.0f;
        if(data.length > 17) {
            int t = Utils.bytesToInt(new byte[]{data[16], data[17]});
            // Decoded the same way as the minimum: raw 250 gives 25.0 and raw 65286 gives -25.0.
            if (t >= 32768) {
                t = t - 65536;
            }
            result = t / 10.0f;
        }
        return result;
    }
	
	// bytes 18-19 - number of sensor values
    public int getCount() {
        int result = 0;
        if(data.length > 19) {
            result = Utils.bytesToInt(new byte[]{data[18], data[19]});
        }
        return result;
	}

    // byte 20 - is data valid
    public boolean isValid() {
        boolean result = true;
        // With zero stored values, or a payload of 20 bytes or fewer, the data counts as valid;
        // otherwise any non-zero byte 20 means valid.
        if(data.length > 20 && this.getCount() > 0) {
            result = data[20] != 0;
        }
        return result;
    }

    // bytes 21 - 24 - island time -> tag time
    public int getIslandTime(){
        int result = 0;
        if(data.length > 24) {
            result = Utils.bytesToInt(new byte[]{data[21], data[22], data[23], data[24]});
        }
        return result;
    }

    public int getDeviation() {
        // Example: built at 1000 s with a tag time of 995 gives 5, which is reduced by one to 4; a
        // difference of zero stays zero.
        int deviation = Math.abs(currentTime - getIslandTime());	        // Deviation current time and tag time
        if(deviation > 0) {deviation--;}

        // implausibly large deviation is treated as no deviation
        if(deviation > 99999)
        {
            deviation = 0;
        }

        return deviation;
    }

    public int getPpm() {
        double ppm = 0;
        int deviation = getDeviation();
        // Measured from the start time to the construction instant; a zero or negative duration
        // leaves ppm at 0. Example: a deviation of 4 over 100000 s gives 1E06 * 4 / 100000 = 40
        // ppm.
        int duration = currentTime - getStartEpoch();                // duration of measurement
        if(duration > 0) {
            ppm = 1E06 * deviation / duration;            // ppm is deviation in microSeconds per duration in seconds
        }

        // Results above 99999 are reported as 0, like oversized deviations.
        if(ppm > 99999) {
            ppm = 0;
        }
        return (int)Math.abs(ppm);
    }
}
