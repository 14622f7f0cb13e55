/*
 * Builds the NDEF message that asks the tag for stored measurements from a given offset. It is a
 * four-byte external record: the 'F' command, a zero protocol byte and the offset in two bytes.
 */
package de.renrator.telidnfcloggerdemo.Request;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

/****************************************************************************************************
 * Handle the GetMeasurement-Request                                                                *
 ****************************************************************************************************/
public class GetMeasurementsRequest {
    public static NdefMessage getNdefMessage(int _offset) {
        byte[] data = new byte[4];
        data[0] = (byte) 'F';                           // GetMeasurements command
        data[1] = 0;                                    // protocol well known
        // The offset goes low byte first, and only its low 16 bits fit: 300 (0x012C) becomes 0x2C
        // then 0x01, and 65536 would be sent as 0.
        data[2] = (byte)(_offset & 0xFF);
        data[3] = (byte)((_offset >> 8) & 0xFF);

        String domain = "renrator.de";
        String type = domain + ":" + "25SQCMICSN";          // renrator specific service identifier for tag api

        NdefRecord ndefRecord = NdefRecord.createExternal(domain, type, data);
        return new NdefMessage(ndefRecord);
    }
}
