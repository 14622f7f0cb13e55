package de.renrator.telidnfcloggerdemo.Request;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

/****************************************************************************************************
 * Handle the SetConfig-Request                                                                     *
 ****************************************************************************************************/
public class SetConfigRequest {
    public static NdefMessage getNdefMessage(int _interval, float _minLimit, float _maxLimit) {
        byte[] data = new byte[13];
        data[0] = (byte) 'I';                       // SetConfig command for TelID logger
        data[1] = 0;                                // protocol well known

        // Current time in epoch seconds, written little-endian into bytes 2-5; only the low 32
        // bits are kept.
        long time = System.currentTimeMillis() / 1000;
        data[2] = (byte) (0x00000000000000FF & time);
        data[3] = (byte)((0x000000000000FF00 & time) >> 8);
        data[4] = (byte)((0x0000000000FF0000 & time) >> 16);
        data[5] = (byte)((0x00000000FF000000 & time) >> 24);

        // The interval is clamped to 0..65535 so it fits the two bytes.
        int iInterval = Math.max(0, Math.min(65535, _interval));
        data[6] = (byte)(iInterval & 0xFF);
        data[7] = (byte)((iInterval >> 8) & 0xFF);

        // Limits are sent in tenths, low byte first: 25.5 becomes 255 (0xFF 0x00). A negative
        // limit is sent as its 16-bit two's complement, as the config response decodes it: -10
        // becomes -100 (0x9C 0xFF). Only the low 16 bits of the tenths value are sent.
        float minLimit = Math.max(-Float.MAX_VALUE, Math.min(65535, _minLimit));
        data[8] = (byte) ((int)(10 * minLimit) & 0xFF);
        data[9] = (byte)(((int)(10 * minLimit) >> 8) & 0xFF);

        float maxLimit = Math.max(-Float.MAX_VALUE, Math.min(65535, _maxLimit));
        data[10] = (byte) ((int)(10 * maxLimit) & 0xFF);
        data[11] = (byte)(((int)(10 * maxLimit) >> 8) & 0xFF);

        data[12] = (byte) 1; // flags


        String domain = "renrator.de";
        String type = domain + ":" + "25SQCMICSN";          // renrator specific service identifier for tag api

        NdefRecord ndefRecord = NdefRecord.createExternal(domain, type, data);
        return new NdefMessage(ndefRecord);
    }
}
