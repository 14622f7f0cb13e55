// Stand-in for the NFC link to the logger device: a Robolectric shadow that routes the app's NDEF
// reads and writes to the StandInLogger held to the phone.
package de.renrator.telidnfcloggerdemo.stubs;

import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(Ndef.class)
public class ShadowLoggerNdef extends ShadowLoggerTagTechnology {

    @Implementation
    protected NdefMessage getNdefMessage() throws IOException {
        return logger().read();
    }

    @Implementation
    protected void writeNdefMessage(NdefMessage _message) throws IOException {
        logger().write(_message);
    }
}
