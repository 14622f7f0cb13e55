/*
 * Drives MainActivity and the screens it starts through AndroidHost under Robolectric, with a
 * StandInLogger held to the phone by tap. Each test gets a freshly launched host, taps or builds
 * intents for a logger, then steers the screens with clicks, openStarted and returnIfFinished.
 * Results of talking to the tag show up only after the main looper has run for a while, so the
 * tests poll with waitFor and a timeout instead of asserting at once. Assertions check the
 * background images, the extras handed to StatusActivity and the config the logger ends up
 * holding.
 */
package de.renrator.telidnfcloggerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.ImageView;

import de.renrator.telidnfcloggerdemo.Helper.LoggerInformation;
import de.renrator.telidnfcloggerdemo.Helper.LoggingData;
import de.renrator.telidnfcloggerdemo.Helper.Measurement;
import de.renrator.telidnfcloggerdemo.Helper.ProgramParameters;
import de.renrator.telidnfcloggerdemo.stubs.AndroidHost;
import de.renrator.telidnfcloggerdemo.stubs.StandInLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Reading and programming a stand-in logger through MainActivity, as Android hands the tag to it. */
@RunWith(RobolectricTestRunner.class)
public class LoggerFlowTest {
    private AndroidHost host;

    /**
     * Runs before every test, so each one starts from a newly launched MainActivity with nothing
     * on the stack above it.
     */
    @Before
    public void launch() {
        host = new AndroidHost();
    }

    /**
     * Polls up to 30 s until the screen in front has started a screen for a result, then opens it.
     * The peek leaves that request in place, so openStarted can still take it; false if nothing
     * was started in time.
     */
    private boolean screenOpened() {
        return host.waitFor(() -> shadowOf(host.top()).peekNextStartedActivityForResult() != null, 30000)
                && host.openStarted();
    }

    /**
     * Gives the resource id the ImageView's drawable was created from, or 0 when it has no
     * drawable, so it can be compared directly with R.drawable ids.
     */
    private int image(int _viewId) {
        ImageView view = (ImageView) host.top().findViewById(_viewId);
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Only sets the text; nothing is submitted until a button is clicked.
     */
    private void type(int _viewId, String _text) {
        ((EditText) host.top().findViewById(_viewId)).setText(_text);
    }

    @Test
    public void readingFetchesEveryPageAndOpensStatusWithAllValues() {
        StandInLogger logger = new StandInLogger(Constants.Type312_3, "4711");
        logger.log(50);     // 150 single values: three replies
        host.tap(logger);
        // The reading image is already showing right after the tap, before any reply has been
        // polled for.
        assertEquals(R.drawable.reading, image(R.id.imageViewBackground));

        assertTrue(screenOpened());
        assertTrue(host.top() instanceof StatusActivity);
        LoggerInformation info = (LoggerInformation) host.top().getIntent()
                .getSerializableExtra(Constants.LoggerInformationExtraName);
        assertEquals("4711", info.getTelidId());
        assertEquals("01.10", info.getTelidFwVersion());
        LoggingData data = info.getMeasurements();
        assertEquals(50, data.getMeasurementCount());
        for (int i = 0; i < 50; i++) {
            Measurement m = data.getMeasurement(i);
            // The expected time is the logger's start in epoch seconds plus 60 s per step, turned
            // into milliseconds; step 2, for example, lies 120 s after the start.
            assertEquals((logger.getStartEpoch() + 60L * i) * 1000L, m.getTimestamp().getTime());
            for (int s = 0; s < 3; s++) {
                // The logger keeps tenths of a degree, so 215 is expected as 21.5.
                assertEquals(logger.getTenths(i, s) / 10.0f, m.getSensorValue(s).getValue(), 0.001f);
            }
        }
    }

    @Test
    public void loggerWithoutValuesOpensStatusAtOnce() {
        host.tap(new StandInLogger(Constants.Type332, "815"));
        // With nothing logged, Status has already been started when the tap returns, with no
        // waiting; a plain peek is enough and the request code must be 500.
        assertEquals(500, shadowOf(host.top()).peekNextStartedActivityForResult().requestCode);
        host.openStarted();
        assertEquals(R.drawable.status_nodata, image(R.id.imageViewBackgroundStatus));
        assertFalse(host.top().findViewById(R.id.buttonList).isEnabled());
    }

    @Test
    public void programmingFromStatusWritesTheTypedConfigToThePresentLogger() {
        StandInLogger logger = new StandInLogger(Constants.Type332, "816");
        logger.log(10);
        host.tap(logger);
        assertTrue(screenOpened());
        // The second tap arrives while Status is in front, and the test goes on using that same
        // Status screen.
        host.tap(logger);           // touched again while Status is in front: the screens stay
        host.top().findViewById(R.id.buttonProgram).performClick();
        assertTrue(host.openStarted());
        host.tap(logger);
        // The Program screen starts with an interval of 60 before anything is typed.
        assertEquals("60", ((EditText) host.top().findViewById(R.id.editTextInterval)).getText().toString());
        type(R.id.editTextInterval, "120");
        type(R.id.editTextLimitMin, "-5");
        type(R.id.editTextLimitMax, "25");
        host.top().findViewById(R.id.buttonProgram).performClick();
        // Each call closes one finished screen and hands its result down, so two calls are needed
        // to get back to MainActivity.
        host.returnIfFinished();    // ProgramActivity -> StatusActivity
        host.returnIfFinished();    // StatusActivity -> MainActivity

        assertTrue(host.waitFor(() -> image(R.id.imageViewBackground) == R.drawable.configsuccessful, 10000));
        assertEquals(120, logger.getInterval());
        // The typed whole degrees reach the logger as tenths: -5 gives -50 and 25 gives 250.
        assertEquals(-50, logger.getLimitMin());
        assertEquals(250, logger.getLimitMax());
        assertEquals(0, logger.getCount());
        // Runs 10 s of main-looper time, after which the success image must have given way to the
        // start image again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(R.drawable.getstarted, image(R.id.imageViewBackground));
    }

    @Test
    public void programmingWaitsForTheNextTagAndBackCancelsTheWait() {
        // Programming is started here with no logger present; the applyconfig image shows that the
        // app is waiting for a tag.
        host.top().findViewById(R.id.buttonProgramMain).performClick();
        assertTrue(host.openStarted());
        host.top().findViewById(R.id.buttonProgram).performClick();
        host.returnIfFinished();
        assertEquals(R.drawable.applyconfig, image(R.id.imageViewBackground));
        // Back while waiting must drop the pending config and show the start image.
        host.back();
        assertEquals(R.drawable.getstarted, image(R.id.imageViewBackground));

        StandInLogger logger = new StandInLogger(Constants.Type312, "1");
        host.top().findViewById(R.id.buttonProgramMain).performClick();
        assertTrue(host.openStarted());
        type(R.id.editTextInterval, "300");
        host.top().findViewById(R.id.buttonProgram).performClick();
        host.returnIfFinished();
        assertEquals(R.drawable.applyconfig, image(R.id.imageViewBackground));
        host.tap(logger);
        assertTrue(host.waitFor(() -> image(R.id.imageViewBackground) == R.drawable.configsuccessful, 10000));
        assertEquals(300, logger.getInterval());
    }

    @Test
    public void programmingStartedWhileReadingRunsAloneOnTheTag() {
        StandInLogger logger = new StandInLogger(Constants.Type312, "5");
        logger.log(600);
        List<Integer> messages = new CopyOnWriteArrayList<>();
        // Records the what code of every message the CommunicationHandler posts to the main
        // looper.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message _msg) {
                messages.add(_msg.what);
            }
        };
        CommunicationHandler comm = new CommunicationHandler(handler, host.discovered(logger), null);
        // Programming is started only after message 16 has arrived, so it overlaps the reading of
        // 600 values already under way.
        assertTrue(host.waitFor(() -> messages.contains(16), 5000));
        comm.startProgram(new ProgramParameters(0, 240, 5, 35));
        assertTrue(host.waitFor(() -> messages.contains(32), 10000));
        // Integer.MAX_VALUE must not be posted within a second of 32; after that the logger must
        // hold the new interval of 240.
        assertFalse(host.waitFor(() -> messages.contains(Integer.MAX_VALUE), 1000));
        assertEquals(240, logger.getInterval());
        comm.dispose();
    }

    @Test
    public void emptyTagMemoryIsReadAsNoMessage() {
        StandInLogger logger = new StandInLogger(Constants.Type312, "6");
        Intent intent = host.discovered(logger);
        // The memory is wiped after the intent has been built, so the first handler still finds
        // the identity message in the intent while the tag itself is empty.
        logger.wipe();
        assertTrue(new CommunicationHandler(null, intent, null).isTagStillPresent());    // re-read after 200 ms
        // Without the extra, the second handler can only read the empty tag memory; it must still
        // report the tag as present.
        intent.removeExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        assertTrue(new CommunicationHandler(null, intent, null).isTagStillPresent());    // read from the tag
    }

    @Test
    public void loggerTakenAwayWhileReadingShowsTagLostAndTheStartScreen() {
        StandInLogger logger = new StandInLogger(Constants.Type312, "2");
        logger.log(600);
        host.tap(logger);
        // The logger is taken away while 600 values are still being read: a Tag LOST toast must
        // follow, with the start image and no screen started.
        logger.takeAway();
        assertTrue(host.waitFor(() -> "Tag LOST".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(R.drawable.getstarted, image(R.id.imageViewBackground));
        assertNull(shadowOf(host.top()).peekNextStartedActivityForResult());
    }

    @Test
    public void leavingStatusOtherThanByBackDropsTheConnection() {
        StandInLogger logger = new StandInLogger(Constants.Type312, "3");
        host.tap(logger);
        assertTrue(host.openStarted());
        // Home sends Status to the background without finishing it, so taking the logger away must
        // not produce any toast within 1 s.
        host.home();
        logger.takeAway();
        assertFalse(host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 1000));
    }

    @Test
    public void exitBroadcastAfterTheStartScreenResumedIsIgnored() {
        host.tap(new StandInLogger(Constants.Type312, "7"));
        assertTrue(host.openStarted());
        host.back();
        // The test has no assertion; it passes as long as the broadcast sent after MainActivity
        // has resumed, followed by Home, throws nothing.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Constants.ActivityExitedNoBack));
        shadowOf(Looper.getMainLooper()).idle();
        host.home();
    }
}
