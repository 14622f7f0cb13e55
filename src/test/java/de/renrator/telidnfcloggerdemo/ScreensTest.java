/*
 * Opens each screen the way the app does and checks what the user sees on it. The start screen
 * comes up through AndroidHost; Status, Table and Graph are built by Robolectric from an intent
 * with the extras the app passes, and Program is built with no extras. data() makes the
 * LoggingData, and open() attaches it along with the logger type. The Status test gets its config
 * from ProtocolTest.config, so the screen is fed the same reply bytes the protocol test checks.
 */
package de.renrator.telidnfcloggerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.Series;

import de.renrator.telidnfcloggerdemo.Helper.LoggerInformation;
import de.renrator.telidnfcloggerdemo.Helper.LoggingData;
import de.renrator.telidnfcloggerdemo.Helper.Measurement;
import de.renrator.telidnfcloggerdemo.Helper.ProgramParameters;
import de.renrator.telidnfcloggerdemo.Helper.SensorValue;
import de.renrator.telidnfcloggerdemo.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** Each screen opened the way the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Built with the Date(year - 1900, month, ...) constructor in local time, 30 s past a full
     * minute. The graph test relies on those 30 s to show its x range snapping to whole minutes.
     */
    private static final long START = new Date(126, 0, 15, 10, 0, 30).getTime();

    /** _steps time steps of _type, 600 s apart: humidity 50 %, temperatures 21.3, 22.0, 23.8 ... */
    private static LoggingData data(String _type, int _steps) {
        // The 600 s interval matches the 600000 ms between steps below.
        LoggingData data = new LoggingData(new Date(START), 600);
        float[] temperatures = {21.3f, 22.0f, 23.8f};
        for (int i = 0; i < _steps; i++) {
            Measurement m = new Measurement(new Date(START + i * 600000L));
            // A Type332 step gets humidity first; it is then followed by one temperature.
            // Type312_3 gets three temperatures, and every other type one.
            if (Constants.Type332.equals(_type)) {
                m.addSensorValue(new SensorValue(50.0f, "%"));
            }
            for (int s = 0; s < (Constants.Type312_3.equals(_type) ? 3 : 1); s++) {
                // Temperatures repeat every three steps, and sensor s adds s degrees; Type312_3
                // step 0, for example, holds 21.3, 22.3 and 23.3.
                m.addSensorValue(new SensorValue(temperatures[i % 3] + s, "°C"));
            }
            data.addMeasurement(m);
        }
        return data;
    }

    /**
     * setup() takes the screen through create, start and resume before it is returned.
     */
    private static <T extends Activity> T open(Class<T> _screen, String _type, LoggingData _data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), _screen);
        intent.putExtra(Constants.TelidTypeExtraName, _type);
        intent.putExtra(Constants.LoggingDataExtraName, _data);
        return Robolectric.buildActivity(_screen, intent).setup().get();
    }

    private static String text(Activity _activity, int _id) {
        return ((TextView) _activity.findViewById(_id)).getText().toString();
    }

    private static String text(View _row, int _id) {
        return ((TextView) _row.findViewById(_id)).getText().toString();
    }

    @Test
    public void startScreenShowsImageVersionAndProgramAndDispatchesTagsWhileResumed() {
        AndroidHost host = new AndroidHost();
        Activity main = host.top();
        ImageView image = (ImageView) main.findViewById(R.id.imageViewBackground);
        assertEquals(R.drawable.getstarted, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("V 1.0", text(main, R.id.textViewSwVersion));
        assertEquals("Program", text(main, R.id.buttonProgramMain));
        assertTrue(main.findViewById(R.id.buttonProgramMain).isEnabled());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progressBar).getVisibility());
        ShadowNfcAdapter nfc = shadowOf(android.nfc.NfcAdapter.getDefaultAdapter(main));
        // The start screen must hold NFC foreground dispatch while it is resumed.
        assertSame(main, nfc.getEnabledActivity());
    }

    @Test
    public void statusShowsTheLoggerConfigurationAndOpensTheTable() {
        LoggerInformation info = new LoggerInformation("000025SQCMICSNM0000815".substring(4));
        info.setTelidFwVersion("01.10");
        // Interval 5400 s, max count 0, limits -105 and 850 tenths, 300 values counted and
        // validity byte 0.
        info.setConfiguration(ProtocolTest.config(START / 1000L, 5400, 0, -105, 850, 300, false));
        info.setLoggingData(data(Constants.Type332, 2));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatusActivity.class);
        intent.putExtra(Constants.LoggerInformationExtraName, info);
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class, intent).setup().get();

        assertEquals("TELID\u00AE 332.nfc RFID Humidity Logger", text(status, R.id.textViewType));
        assertEquals("000815", text(status, R.id.textViewId));
        assertEquals("01.10", text(status, R.id.textViewFwVersion));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(START)), text(status, R.id.textViewStartTime));
        // 5400 s is 1 h 30 min, shown as 01:30:00.
        assertEquals("01:30:00", text(status, R.id.textViewInterval));
        // 300 single values with two per Type332 step gives the 150 shown.
        assertEquals("150", text(status, R.id.textViewNumSamples));
        // The degree sign on this screen is U+00BA, not U+00B0.
        assertEquals("-10.5\u00BAC", text(status, R.id.textViewLimitMin));
        assertEquals("", text(status, R.id.textViewLimitMax));
        assertEquals("Yes", text(status, R.id.textViewAlarm));
        assertTrue(status.findViewById(R.id.buttonGraph).isEnabled());

        // The list button starts the Table screen with the logger type and is disabled afterwards.
        status.findViewById(R.id.buttonList).performClick();
        Intent table = shadowOf(status).getNextStartedActivityForResult().intent;
        assertEquals(TableActivity.class.getName(), table.getComponent().getClassName());
        assertEquals(Constants.Type332, table.getStringExtra(Constants.TelidTypeExtraName));
        assertFalse(status.findViewById(R.id.buttonList).isEnabled());
    }

    @Test
    public void tableShowsOneColumnPerValueOfTheLoggerType() {
        String[] types = {Constants.Type312, Constants.Type332, Constants.Type312_3};
        // Per type: the list, the value cell of the last column, that column's title and the
        // timestamp cell; the id numbering differs between the three rows.
        int[][] columns = {{R.id.listView1, R.id.item_value11, R.id.textView_titleValue11, R.id.item_timestamp1},
                {R.id.listView2, R.id.item_value22, R.id.textView_titleValue21, R.id.item_timestamp2},
                {R.id.listView3, R.id.item_value33, R.id.textView_titleValue33, R.id.item_timestamp3}};
        // Each expected value is the last value of step 0: 21.3 for one temperature, the
        // temperature after the humidity for Type332, and 21.3 + 2 for the third Type312_3 sensor.
        String[] lastColumn = {"21.3", "21.3", "23.3"};
        String[] title = {"Temp (\u00b0C)", "Humid (%)", "T (\u00b0C)"};
        for (int t = 0; t < 3; t++) {
            TableActivity table = open(TableActivity.class, types[t], data(types[t], 1));
            ListView list = (ListView) table.findViewById(columns[t][0]);
            View row = list.getAdapter().getView(0, null, list);
            assertEquals(new Measurement(new Date(START)).getTimestampString(), text(row, columns[t][3]));
            assertEquals(lastColumn[t], text(row, columns[t][1]));
            assertEquals(title[t], text(table, columns[t][2]));
        }
    }

    @Test
    public void tablePagesHundredRowsWithStartPrevNextEnd() {
        TableActivity table = open(TableActivity.class, Constants.Type312, data(Constants.Type312, 250));
        ListView list = (ListView) table.findViewById(R.id.listView1);
        // 250 rows at 100 per page give three pages, and the last one holds 50 rows.
        assertEquals(100, list.getAdapter().getCount());
        assertEquals("1", text(table, R.id.textViewPageNum1));
        assertEquals("/ 3", text(table, R.id.textViewPageTotal1));

        table.findViewById(R.id.buttonEnd1).performClick();
        assertEquals("3", text(table, R.id.textViewPageNum1));
        assertEquals(50, list.getAdapter().getCount());
        table.findViewById(R.id.buttonNext1).performClick();
        // Next on the last page and Prev on the first leave the page number unchanged.
        assertEquals("3", text(table, R.id.textViewPageNum1));
        table.findViewById(R.id.buttonPrev1).performClick();
        assertEquals("2", text(table, R.id.textViewPageNum1));
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 of page 2 is step 100, 100 × 600 s after the start.
        assertEquals(new Measurement(new Date(START + 100 * 600000L)).getTimestampString(), text(row, R.id.item_timestamp1));
        table.findViewById(R.id.buttonStart1).performClick();
        assertEquals("1", text(table, R.id.textViewPageNum1));
        table.findViewById(R.id.buttonPrev1).performClick();
        assertEquals("1", text(table, R.id.textViewPageNum1));

        TableActivity empty = open(TableActivity.class, Constants.Type312, data(Constants.Type312, 0));
        // No data shows a total of 0, yet End still leaves page 1.
        assertEquals("/ 0", text(empty, R.id.textViewPageTotal1));
        empty.findViewById(R.id.buttonEnd1).performClick();
        assertEquals("1", text(empty, R.id.textViewPageNum1));
    }

    @Test
    public void graphDrawsOneColouredSeriesPerValueInASnappedViewport() {
        String[] types = {Constants.Type312, Constants.Type332, Constants.Type312_3};
        int[] colors = {Constants.ColorLine0, Constants.ColorLine1, Constants.ColorLine2};
        Viewport vp = null;
        for (int t = 0; t < 3; t++) {
            GraphView view = (GraphView) open(GraphActivity.class, types[t], data(types[t], 3)).findViewById(R.id.dataGraphView);
            // Only the single-temperature graph's viewport is kept; the bounds below check it
            // against values 21.3, 22.0 and 23.8.
            vp = t == 0 ? view.getViewport() : vp;
            List<Series> series = view.getSeries();
            assertEquals(t + 1, series.size());
            for (int s = 0; s < series.size(); s++) {
                // The colour constants are compared with the alpha byte forced to opaque.
                assertEquals(0xff000000 | colors[s], ((LineGraphSeries<?>) series.get(s)).getColor());
            }
        }
        // The x range runs from the full minute before the first point to the full minute after
        // the last: START + 1200000 lies 30 s before START + 1230000.
        assertEquals(START - 30000L, vp.getMinX(false), 0.5);
        assertEquals(START + 1230000L, vp.getMaxX(false), 0.5);
        assertEquals(15.0, vp.getMinY(false), 0.001);
        assertEquals(30.0, vp.getMaxY(false), 0.001);
    }

    @Test
    public void tapOnAGraphPointToastsItsTimeAndValue() {
        String[] types = {Constants.Type312, Constants.Type332};
        // The toast shows the time to the second, a blank line, then the value: 22.0 °C, or 50%
        // for humidity, where %% is the format escape.
        String[] expected = {"%s\n\n22.0 °C", "%s\n\n50%%"};
        for (int t = 0; t < 2; t++) {
            GraphActivity graph = open(GraphActivity.class, types[t], data(types[t], 3));
            GraphView view = (GraphView) graph.findViewById(R.id.dataGraphView);
            // The graph is drawn once into an offscreen bitmap before the tap is sent.
            view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
            Viewport vp = view.getViewport();
            double x = START + 600000L;
            double y = t == 0 ? 22.0 : 50.0;
            // The x fraction within the viewport, scaled to the content width; a point midway lies
            // at left plus half the width.
            float px = view.getGraphContentLeft() + (float) ((x - vp.getMinX(false)) / (vp.getMaxX(false) - vp.getMinX(false))) * view.getGraphContentWidth();
            // Pixel y grows downward, so the value's fraction is measured up from the bottom of
            // the content area.
            float py = view.getGraphContentTop() + view.getGraphContentHeight()
                    - (float) ((y - vp.getMinY(false)) / (vp.getMaxY(false) - vp.getMinY(false))) * view.getGraphContentHeight();
            long now = SystemClock.uptimeMillis();
            // A down and an up at the same point, 50 ms apart, make a tap on the second step's
            // point.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((long) x));
            assertEquals(String.format(expected[t], time), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void programScreenChecksItsInputBeforeReturningTheParameters() {
        // Built without an intent, so every field shows its default.
        ProgramActivity program = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        assertEquals("0", text(program, R.id.editTextStartDelay));
        assertFalse(program.findViewById(R.id.editTextStartDelay).isEnabled());
        assertEquals("60", text(program, R.id.editTextInterval));
        assertEquals("10", text(program, R.id.editTextLimitMin));
        assertEquals("30", text(program, R.id.editTextLimitMax));

        // Letters fail the number conversion. -40 and 85 are refused, so both bounds are
        // exclusive, while -39 and 84 below pass.
        String[][] refused = {{"12a", "30", "Error converting parameters. Please check the data"},
                {"-40", "30", "Alarm low should be between -40\u00B0C and 85\u00B0C"},
                {"10", "85", "Alarm high should be between -40\u00B0C and 85\u00B0C"}};
        for (String[] input : refused) {
            ((EditText) program.findViewById(R.id.editTextLimitMin)).setText(input[0]);
            ((EditText) program.findViewById(R.id.editTextLimitMax)).setText(input[1]);
            program.findViewById(R.id.buttonProgram).performClick();
            assertEquals(input[2], ShadowToast.getTextOfLatestToast());
            // After a refused input the screen stays open so the input can be corrected.
            assertFalse(program.isFinishing());
        }
        ((EditText) program.findViewById(R.id.editTextLimitMin)).setText("-39");
        ((EditText) program.findViewById(R.id.editTextLimitMax)).setText("84");
        program.findViewById(R.id.buttonProgram).performClick();
        assertTrue(program.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(program).getResultCode());
        ProgramParameters params = (ProgramParameters) shadowOf(program).getResultIntent()
                .getSerializableExtra(Constants.ProgramParametersExtraName);
        // The untouched interval keeps its default of 60, and the limits come back in whole
        // degrees.
        assertEquals(60, params.getIntervalSeconds());
        assertEquals(-39, params.getLimitMin());
        assertEquals(84, params.getLimitMax());
    }
}
