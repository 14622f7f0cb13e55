// Stand-in for the Android host under Robolectric: it launches MainActivity, dispatches a held
// logger's NDEF_DISCOVERED intent to the screen in front, and opens, finishes and returns from the
// screens the app starts, in the order Android's activity stack does.
package de.renrator.telidnfcloggerdemo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.os.Parcelable;

import de.renrator.telidnfcloggerdemo.Constants;
import de.renrator.telidnfcloggerdemo.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

public class AndroidHost {
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    private final Deque<Intent> mRequests = new ArrayDeque<>();

    /** The phone has NFC; then the launcher starts MainActivity. */
    public AndroidHost() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        mStack.push(Robolectric.buildActivity(MainActivity.class).setup());
    }

    public Activity top() {
        return mStack.peek().get();
    }

    /** The logger is held to the phone: foreground dispatch hands its intent to the screen in front. */
    public void tap(StandInLogger _logger) {
        mStack.peek().pause().newIntent(discovered(_logger)).resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the logger and gives the NDEF_DISCOVERED intent that Android makes for it. */
    public Intent discovered(StandInLogger _logger) {
        Tag tag = _logger.hold();
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED,
                Uri.parse("vnd.android.nfc://ext/" + Constants.GetNdefExternType(_logger.type).toLowerCase()));
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.putExtra(NfcAdapter.EXTRA_ID, _logger.uid());
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {_logger.identity()});
        return intent;
    }

    /** Runs the main looper until _condition holds; false after _timeoutMs. */
    public boolean waitFor(BooleanSupplier _condition, long _timeoutMs) {
        long end = System.currentTimeMillis() + _timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (_condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Opens the screen the one in front started for a result, if it did. */
    public boolean openStarted() {
        ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
        if (started == null) {
            return false;
        }
        Class<? extends Activity> screen;
        try {
            screen = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> parent = mStack.peek();
        parent.pause();
        mStack.push(Robolectric.buildActivity(screen, started.intent).setup());
        parent.stop();
        mRequests.push(started.intent);
        return true;
    }

    /** Back on the screen in front. */
    public void back() {
        top().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        returnIfFinished();
    }

    /** A screen that finished goes away and its result goes back to the screen below it. */
    public void returnIfFinished() {
        if (mStack.size() < 2 || !top().isFinishing()) {
            return;
        }
        ActivityController<? extends Activity> child = mStack.pop();
        ShadowActivity result = shadowOf(child.get());
        child.pause();
        ActivityController<? extends Activity> parent = mStack.peek();
        parent.restart();
        shadowOf(parent.get()).receiveResult(mRequests.pop(), result.getResultCode(), result.getResultIntent());
        parent.resume();
        child.stop().destroy();
    }

    /** Home: the screen in front goes to the background without finishing. */
    public void home() {
        mStack.peek().pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
