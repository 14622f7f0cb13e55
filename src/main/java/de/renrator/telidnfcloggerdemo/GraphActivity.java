/*
 * Plots logged sensor measurements passed in by Intent as up to three line series against time.
 * onCreate turns the LoggingData into one DataPoint array per sensor-value index and builds the
 * series. onResume adds those series to the GraphView, styles the grid and sets the viewport
 * through updateViewport. While the screen is in front, NFC foreground dispatch routes tag intents
 * back to this activity. Tapping a point shows a toast with its time and value, formatted by
 * logger type.
 */
package de.renrator.telidnfcloggerdemo;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.helper.DateAsXAxisLabelFormatter;
import com.jjoe64.graphview.series.BaseSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.PointsGraphSeries;
import com.jjoe64.graphview.series.Series;

import de.renrator.telidnfcloggerdemo.Helper.LoggingData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GraphActivity extends AppCompatActivity {

    //----- member variables -----
    private NfcAdapter mNfcAdapter = null;
    /**
     * The SINGLE_TOP flag makes a tag intent reuse this instance when it is on top, instead of
     * stacking a new copy of the activity.
     */
    private PendingIntent mPendingIntent = null;
    /**
     * Taken from the launch Intent, and chooses the message format in the tap handler.
     */
    private String mTelidType;
    /**
     * Each field holds the curve for one sensor-value index, 0 to 2. onCreate drops any curve
     * after the third.
     */
    private LineGraphSeries<DataPoint> mGraphSeries0 = null;
    private LineGraphSeries<DataPoint> mGraphSeries1 = null;
    private LineGraphSeries<DataPoint> mGraphSeries2 = null;
    private PointsGraphSeries<DataPoint> mBadDataGraphSeries = null;
    /**
     * Tells a stop caused by back navigation apart from any other stop. onStop reads it.
     */
    private volatile boolean mBackPressed = false;

    //----- lifecycle methods -----
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        Intent intent = getIntent();
        LoggingData loggingData = null;
        if (intent.hasExtra(Constants.TelidTypeExtraName)) {
            mTelidType = intent.getStringExtra(Constants.TelidTypeExtraName);
        }
        if (intent.hasExtra(Constants.LoggingDataExtraName)) {
            loggingData = (LoggingData) intent.getSerializableExtra(Constants.LoggingDataExtraName);
        }
        // The curve count comes from the first measurement, so every measurement must have at
        // least that many sensor values. For example, 10 measurements with 2 values each give 2
        // arrays of 10 points.
        if (loggingData != null && loggingData.getMeasurementCount() > 0) {
            int curveCount = loggingData.getMeasurement(0).getSensorValueCount();
            List<DataPoint[]> allCurves = new ArrayList<DataPoint[]>();
            for (int i = 0; i < curveCount; i++) {
                DataPoint[] dataPoints = new DataPoint[loggingData.getMeasurementCount()];
                for (int j = 0; j < dataPoints.length; j++) {
                    // x is the measurement timestamp. The tap handler formats x as epoch
                    // milliseconds.
                    dataPoints[j] = new DataPoint(loggingData.getMeasurement(j).getTimestamp(), loggingData.getMeasurement(j).getSensorValue(i).getValue());
                }
                allCurves.add(dataPoints);
            }
            // Only the first three curves get a series, coloured ColorLine0 to ColorLine2 in
            // order.
            if (allCurves.size() > 0) {
                mGraphSeries0 = new LineGraphSeries<>(allCurves.get(0));
                initLineGraphSeries(mGraphSeries0, Constants.ColorLine0);
            }
            if (allCurves.size() > 1) {
                mGraphSeries1 = new LineGraphSeries<>(allCurves.get(1));
                initLineGraphSeries(mGraphSeries1, Constants.ColorLine1);
            }
            if (allCurves.size() > 2) {
                mGraphSeries2 = new LineGraphSeries<>(allCurves.get(2));
                initLineGraphSeries(mGraphSeries2, Constants.ColorLine2);
            }
        }
    }
    @Override
    public void onBackPressed()
    {
        // The flag is set before super, because super finishes the activity and that leads to
        // onStop, which reads the flag.
        mBackPressed = true;
        super.onBackPressed();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (mNfcAdapter != null) {
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
        // This runs on every resume. update skips series already on the graph, so returning to the
        // screen does not add them twice.
        initGraphView();
    }
    @Override
    protected void onPause() {
        // Foreground dispatch must be turned off before super.onPause completes, which is why this
        // comes first.
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }
    @Override
    protected void onStop() {
        // The broadcast goes out only when the activity is left some way other than back, such as
        // home or another app. Not from onPause, which a tag touched while this screen is in front
        // also calls.
        if (!mBackPressed)
        {
            sendBroadcast(new Intent(Constants.ActivityExitedNoBack));
        }
        super.onStop();
    }

    //----- worker methods -----
    private void initLineGraphSeries(LineGraphSeries<DataPoint> _series, int color) {
        if (_series != null) {
            _series.setDrawDataPoints(true);
            _series.setDataPointsRadius(4);
            // The OR makes the colour fully opaque. For example, 0x006400 becomes 0xff006400.
            _series.setColor(0xff000000 | color);
            _series.setOnDataPointTapListener(new OnDataPointTapListener() {
                @Override
                public void onTap(Series series, DataPointInterface dataPoint) {
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String date = dateFormat.format((long) dataPoint.getX());
                    float value = (float)dataPoint.getY();
                    String msg = "";
                    // Both 312 types show one decimal with °C. For 332, series 0 shows a whole
                    // number with % and series 1 shows °C. Any other series or type leaves the
                    // message empty.
                    switch (mTelidType) {
                        case Constants.Type312:
                        case Constants.Type312_3:
                            msg = String.format(Locale.getDefault(), "%s\n\n%.1f °C", date, value);
                            break;

                        case Constants.Type332:
                            // These are identity checks against the member series, which tell the
                            // humidity curve from the temperature curve.
                            if (_series == mGraphSeries0) {
                                msg = String.format(Locale.getDefault(), "%s\n\n%.0f", date, value);
                                // The "%" is appended after formatting so that String.format does
                                // not read it as a format specifier.
                                msg += "%";
                            }
                            if (_series == mGraphSeries1) {
                                msg = String.format(Locale.getDefault(), "%s\n\n%.1f °C", date, value);
                            }
                            break;
                    }
                    showMessage(msg, true);
                }
            });
        }
    }
    private void showMessage(String _message, boolean _longTime) {
        Toast.makeText(getBaseContext(), _message, _longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
    /**
     * Adds the series only if it is not already on the graph, so repeated calls are harmless.
     */
    public void update(BaseSeries<DataPoint> _series) {
        if (_series != null) {
            GraphView graphView = findViewById(R.id.dataGraphView);
            if (!graphView.getSeries().contains(_series)) {
                graphView.addSeries(_series);
            }
        }
    }
    /**
     * Builds the union of the bounds of every non-null member series, falls back to defaults when
     * a range is empty, then snaps and widens the axes and sets them as fixed bounds.
     */
    public void updateViewport() {
        double xMin = Double.MAX_VALUE;
        double xMax = -Double.MAX_VALUE;
        double yMin = Double.MAX_VALUE;
        double yMax = -Double.MAX_VALUE;
        GraphView gv = findViewById(R.id.dataGraphView);
        Viewport vp = gv.getViewport();

        if (mGraphSeries0 != null) {
            BaseSeries<DataPoint> series = mGraphSeries0;
            xMin = Math.min(xMin, series.getLowestValueX());
            xMax = Math.max(xMax, series.getHighestValueX());
            yMin = Math.min(yMin, series.getLowestValueY());
            yMax = Math.max(yMax, series.getHighestValueY());
        }
        if (mGraphSeries1 != null) {
            BaseSeries<DataPoint> series = mGraphSeries1;
            xMin = Math.min(xMin, series.getLowestValueX());
            xMax = Math.max(xMax, series.getHighestValueX());
            yMin = Math.min(yMin, series.getLowestValueY());
            yMax = Math.max(yMax, series.getHighestValueY());
        }
        if (mGraphSeries2 != null) {
            BaseSeries<DataPoint> series = mGraphSeries2;
            xMin = Math.min(xMin, series.getLowestValueX());
            xMax = Math.max(xMax, series.getHighestValueX());
            yMin = Math.min(yMin, series.getLowestValueY());
            yMax = Math.max(yMax, series.getHighestValueY());
        }
        if (mBadDataGraphSeries != null) {
            BaseSeries<DataPoint> series = mBadDataGraphSeries;
            xMin = Math.min(xMin, series.getLowestValueX());
            xMax = Math.max(xMax, series.getHighestValueX());
            yMin = Math.min(yMin, series.getLowestValueY());
            yMax = Math.max(yMax, series.getHighestValueY());
        }

        // With no series, or with all x values equal, the window falls back to the last three
        // minutes. The end is the current time truncated to whole seconds and expressed in
        // milliseconds.
        if (xMin >= xMax)
        {
            xMax = System.currentTimeMillis() / 1000L;
            xMax *= 1000.0;
            xMin = xMax - (3.0 * 60000.0);
        }

        // With no series, or a flat curve, the y range falls back to 10 to 30.
        if (yMin >= yMax)
        {
            yMax = 30.0;
            yMin = yMax - 20.0;
        }

        // Rounds xMin down and xMax up to whole minutes; the -0.01 keeps an exact minute
        // unchanged. The span is then widened to at least three minutes. For example, 12:00:30 to
        // 12:01:10 becomes 12:00 to 12:02, whose two-minute span is under three, so xMax becomes
        // 12:03.
        double d = 60000.0;
        xMin = Math.floor(xMin / d) * d;
        xMax = Math.floor((xMax + d - 0.01) / d) * d;
        if ((xMax - xMin + 0.01) < 2 * d) { xMin -= d; }
        if ((xMax - xMin + 0.01) < 3 * d) { xMax += d; }

        // Y works the same way in steps of 5, with a minimum span of 15. For example, 21.3 to 23.8
        // becomes 20 to 25; the span is under 10, so yMin becomes 15; the span is then under 15,
        // so yMax becomes 30.
        d = 5.0;
        yMin = Math.floor(yMin / d) * d;
        yMax = Math.floor((yMax + d - 0.01) / d) * d;
        if ((yMax - yMin + 0.01) < 2 * d) { yMin -= d; }
        if ((yMax - yMin + 0.01) < 3 * d) { yMax += d; }
        // Clamping to -40 to 85 runs after widening, so near those limits the span can end up
        // below 15.
        yMin = Math.max(-40.0, yMin);
        yMax = Math.min( 85.0, yMax);

        vp.setMinX(xMin);
        vp.setMaxX(xMax);
        vp.setMinY(yMin);
        vp.setMaxY(yMax);

        // With manual bounds, GraphView keeps the limits computed here instead of scaling to the
        // data itself.
        vp.setXAxisBoundsManual(true);
        vp.setYAxisBoundsManual(true);

        LinearLayout layout = findViewById(R.id.layoutGraphContainer);
        layout.invalidate();
    }
    private void initGraphView() {
        GraphView graphView = findViewById(R.id.dataGraphView);
        if (graphView != null) {
            if (mGraphSeries0 != null) {
                update(mGraphSeries0);
            }
            if (mGraphSeries1 != null) {
                update(mGraphSeries1);
            }
            if (mGraphSeries2 != null) {
                update(mGraphSeries2);
            }
            if (mBadDataGraphSeries != null) {
                update(mBadDataGraphSeries);
            }
            Viewport vp = graphView.getViewport();
            vp.setScalable(true);
            vp.setScrollable(true);

            GridLabelRenderer gridLabelRenderer = graphView.getGridLabelRenderer();
            gridLabelRenderer.setGridColor(Color.BLACK);
            gridLabelRenderer.setHighlightZeroLines(false);
            gridLabelRenderer.setHorizontalLabelsColor(Color.BLACK);
            gridLabelRenderer.setVerticalLabelsColor(Color.BLACK);
            gridLabelRenderer.setGridStyle(GridLabelRenderer.GridStyle.HORIZONTAL);
            // X labels show HH:mm, which matches the minute-aligned bounds that updateViewport
            // sets.
            gridLabelRenderer.setLabelFormatter(new DateAsXAxisLabelFormatter(this, new SimpleDateFormat("HH:mm", Locale.US)));
            gridLabelRenderer.setNumVerticalLabels(6);
            gridLabelRenderer.setNumHorizontalLabels(4);
            gridLabelRenderer.reloadStyles();

            // Runs last, once the series are on the graph; its bounds come from the member series
            // fields.
            updateViewport();
        }
    }
}
