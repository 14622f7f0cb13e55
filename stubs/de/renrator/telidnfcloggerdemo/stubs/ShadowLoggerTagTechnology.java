// Stand-in for the NFC link to the logger device: a Robolectric shadow that routes the app's
// connect, isConnected and close calls to the StandInLogger held to the phone.
package de.renrator.telidnfcloggerdemo.stubs;

import android.nfc.tech.TagTechnology;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowLoggerTagTechnology {
    @RealObject
    private Object mRealTechnology;
    private volatile boolean mConnected;

    protected StandInLogger logger() {
        return StandInLogger.at(((TagTechnology) mRealTechnology).getTag());
    }

    @Implementation
    protected void connect() throws IOException {
        logger().checkPresent();
        mConnected = true;
    }

    @Implementation
    protected boolean isConnected() {
        return mConnected && logger().isPresent();
    }

    @Implementation
    protected void close() throws IOException {
        mConnected = false;
    }
}
