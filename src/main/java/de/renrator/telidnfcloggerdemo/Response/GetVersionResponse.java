/*
 * Decodes the tag's reply to the GetVersion command, reading four 16-bit version numbers from
 * bytes 4-11. Each returns 0 when the payload is null or too short. getFwVersion formats only the
 * two API numbers.
 */
package de.renrator.telidnfcloggerdemo.Response;

import de.renrator.telidnfcloggerdemo.Helper.Utils;

/****************************************************************************************************
 * The GetVersion - Response
 ****************************************************************************************************/
public class GetVersionResponse {
    byte[] data;

    public GetVersionResponse(byte[] _contents) {
        data = _contents;
    }

    public int getSwMajor() {
        int result = 0;						//byte 4-5: SW-Version-Major
        if(data != null && data.length > 5) {
            result = Utils.bytesToInt(new byte[]{data[4], data[5]});
        }
        return result;
    }

    public int getSwMinor() {
        int result = 0;						//byte 6-7: SW-Version-Minor
        if(data != null && data.length > 7) {
            result = Utils.bytesToInt(new byte[]{data[6], data[7]});
        }
        return result;
    }

    public int getApiMajor() {
        int result = 0;                        //byte 8-9: API-Version-Major
        if(data != null && data.length > 9) {
            result = Utils.bytesToInt(new byte[]{data[8], data[9]});
        }
        return result;
    }

    public int getApiMinor() {
        int result = 0;                        //byte 10-11: API-Version-Minor
        if(data != null && data.length > 11) {
            result = Utils.bytesToInt(new byte[]{data[10], data[11]});
        }
        return result;
    }

    /**
     * Each part is written in uppercase hex and padded to two digits: API major 1 and minor 10
     * give "01.0A". Values above 255 produce more than two digits, and a missing payload gives
     * "00.00".
     */
    public String getFwVersion() {
        String api1 = Integer.toString(getApiMajor(),16).toUpperCase();
        if(api1.length() < 2) {
            api1 = "0" + api1;
        }

        String api2 = Integer.toString(getApiMinor(),16).toUpperCase();
        if(api2.length() < 2) {
            api2 = "0" + api2;
        }

        return api1 + "." + api2;
    }
}
