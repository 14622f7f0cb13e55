package de.renrator.telidnfcloggerdemo.Request;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

/****************************************************************************************************
 * Handle the GetConfig-Request                                                                     *
 ****************************************************************************************************/
public class GetConfigRequest {
    /**
     * Builds a 13-byte external-type record in which only the command letter 'H' is set. Domain
     * and type are the same as in the other requests.
     */
    public static NdefMessage getNdefMessage() {
        byte[] data = new byte[13];
        data[0] = (byte) 'H';               // GetConfig command
        data[1] = 0;                        // protocol well known
        // remaining bytes are already initialized with 0

        String domain = "renrator.de";
        String type = domain + ":" + "25SQCMICSN";          // renrator specific service identifier for tag api

        NdefRecord ndefRecord = NdefRecord.createExternal(domain, type, data);
        return new NdefMessage(ndefRecord);
    }
}
