// The start of the app here: Robolectric hosts it. MainActivity is launched, a stand-in logger is
// held to it and read, then the start screen and the Status screen that the app opens are printed
// and drawn to target/start-screen.png and target/status-screen.png.
//   mvn -q test -Dtest=StartApp -Dlogger.type=332 -Dlogger.values=300
package de.renrator.telidnfcloggerdemo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        AndroidHost host = new AndroidHost();
        show("Start screen", host.top(), "target/start-screen.png");

        StandInLogger logger = new StandInLogger(System.getProperty("logger.type", "332"), "000123");
        logger.log(Integer.parseInt(System.getProperty("logger.values", "300")));
        System.out.println("Logger " + logger.type + " " + logger.id + " with " + logger.getCount() + " stored values held to the phone");
        host.tap(logger);
        if (!host.waitFor(() -> shadowOf(host.top()).peekNextStartedActivityForResult() != null, 60000)) {
            throw new AssertionError("The app opened no screen");
        }
        host.openStarted();
        show(host.top().getClass().getSimpleName(), host.top(), "target/status-screen.png");
        logger.takeAway();
    }

    private static void show(String _title, Activity _activity, String _png) throws IOException {
        System.out.println("== " + _title);
        print(_activity.getWindow().getDecorView());
        View root = _activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(_png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (drawn to " + _png + ")");
    }

    private static void print(View _view) {
        String name = _view.getId() > 0 && (_view.getId() >>> 24) == 0x7f
                ? _view.getResources().getResourceEntryName(_view.getId()) : null;
        if (name != null && _view instanceof TextView) {
            System.out.println("   " + name + ": \"" + ((TextView) _view).getText() + "\""
                    + (_view.isClickable() ? (_view.isEnabled() ? " [enabled]" : " [disabled]") : ""));
        } else if (name != null && _view instanceof ImageView) {
            ImageView image = (ImageView) _view;
            System.out.println("   " + name + ": " + (image.getDrawable() == null ? "no image" : "image "
                    + _view.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId())));
        } else if (name != null && _view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) _view;
            System.out.println("   " + name + ": " + (bar.isShown() ? bar.getProgress() + "/" + bar.getMax() : "hidden"));
        }
        if (_view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) _view).getChildCount(); i++) {
                print(((ViewGroup) _view).getChildAt(i));
            }
        }
    }
}
