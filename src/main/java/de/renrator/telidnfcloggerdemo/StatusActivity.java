/*
 * Shows the configuration and measurement status of a logger handed over by the calling screen,
 * and opens the list, graph and programming screens from it. onCreate reads the LoggerInformation
 * extra and fills the text fields through setConfig, which enables the list and graph buttons only
 * when measurements exist. onActivityResult applies that rule again each time a child screen
 * returns. The mBackPressed and mActivityStarted flags are set by Back, by the button handlers and
 * by a successful programming result, and onStop uses them to decide whether the exit broadcast
 * goes out. While the screen is in front it holds NFC foreground dispatch, so tags are routed to
 * it.
 */
package de.renrator.telidnfcloggerdemo;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.renrator.telidnfcloggerdemo.Helper.LoggerInformation;
import de.renrator.telidnfcloggerdemo.Helper.LoggingData;
import de.renrator.telidnfcloggerdemo.Response.GetConfigResponse;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StatusActivity extends AppCompatActivity {

    private NfcAdapter mNfcAdapter = null;
    private PendingIntent mPendingIntent = null;

    /**
     * Kept so the anonymous click listeners, where this means the listener, can name the activity
     * when they build intents.
     */
    private Activity mThisActivity = this;
    /**
     * True from a child launch until onActivityResult runs; it is volatile and read in onStop.
     */
    private volatile boolean mActivityStarted = false;
    /**
     * Set by Back and by a successful programming result, and never cleared, so once it is true no
     * later stop of this instance sends the exit broadcast.
     */
    private volatile boolean mBackPressed = false;

    private ImageView mImageViewBackground;
    private TextView mTextViewType;
    private TextView mTextViewId;
    private TextView mTextViewFwVersion;
    private TextView mTextViewStartTime;
    private TextView mTextViewInterval;
    private TextView mTextViewNumSamples;
    private TextView mTextViewLimitMin;
    private TextView mTextViewLimitMax;
    private TextView mTextViewAlarm;
    private Button mButtonList;
    private Button mButtonGraph;

    /**
     * Set only when the starting intent carries the logger extra. mLogData is its measurement set,
     * and mStartTime is the configured start that setConfig copies out.
     */
    private LoggerInformation mLoggerInfo;
    private LoggingData mLogData;
    private Date mStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // The intent relaunches this same class with SINGLE_TOP, so a tag seen while this screen
        // is on top goes to the existing instance instead of stacking a new one.
        mPendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                0);

        mImageViewBackground = findViewById(R.id.imageViewBackgroundStatus);

        mTextViewType = findViewById(R.id.textViewType);
        mTextViewId = findViewById(R.id.textViewId);
        mTextViewFwVersion = findViewById(R.id.textViewFwVersion);
        mTextViewStartTime = findViewById(R.id.textViewStartTime);
        mTextViewInterval = findViewById(R.id.textViewInterval);
        mTextViewNumSamples = findViewById(R.id.textViewNumSamples);
        mTextViewLimitMin = findViewById(R.id.textViewLimitMin);
        mTextViewLimitMax = findViewById(R.id.textViewLimitMax);
        mTextViewAlarm = findViewById(R.id.textViewAlarm);

        mButtonList = findViewById(R.id.buttonList);
        mButtonList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both data buttons are disabled before the launch so a second tap cannot start
                // another child; onActivityResult enables them again.
                Intent intent = new Intent(mThisActivity, TableActivity.class);
                intent.putExtra(Constants.TelidTypeExtraName, mLoggerInfo.getTelidType());
                intent.putExtra(Constants.LoggingDataExtraName, mLogData);
                mButtonList.setEnabled(false);
                mButtonGraph.setEnabled(false);
                startActivityForResult(intent, Constants.Request_Table);
                // This flag is set right after the launch call. The child's start makes this
                // activity stop later on the main thread, so onStop already sees the flag and
                // skips the exit broadcast.
                mActivityStarted = true;
            }
        });

        mButtonGraph = findViewById(R.id.buttonGraph);
        mButtonGraph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mThisActivity, GraphActivity.class);
                intent.putExtra(Constants.TelidTypeExtraName, mLoggerInfo.getTelidType());
                intent.putExtra(Constants.LoggingDataExtraName, mLogData);
                mButtonList.setEnabled(false);
                mButtonGraph.setEnabled(false);
                startActivityForResult(intent, Constants.Request_Graph);
                mActivityStarted = true;
            }
        });

        Button buttonProgram = findViewById(R.id.buttonProgram);
        buttonProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mThisActivity, ProgramActivity.class);
                intent.putExtra(Constants.LoggerInformationExtraName, mLoggerInfo);
                mButtonList.setEnabled(false);
                mButtonGraph.setEnabled(false);
                startActivityForResult(intent, Constants.Request_Program);
                mActivityStarted = true;
            }
        });

        // The buttons start disabled, and setConfig enables them only if measurements exist, so
        // without the logger extra they stay off.
        mButtonList.setEnabled(false);
        mButtonGraph.setEnabled(false);

        if (getIntent().hasExtra(Constants.LoggerInformationExtraName)) {
            mLoggerInfo = (LoggerInformation) getIntent().getSerializableExtra(
                    Constants.LoggerInformationExtraName);

            mLogData = mLoggerInfo.getMeasurements();

            setConfig(
                    mLoggerInfo.getTelidType(),
                    mLoggerInfo.getTelidId(),
                    mLoggerInfo.getTelidFwVersion(),
                    mLoggerInfo.getConfiguration(),
                    mLogData
            );
        }

        // Default result for the caller. Only a successful programming run in onActivityResult
        // replaces it with RESULT_OK and the child's data.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onBackPressed() {
        mBackPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mNfcAdapter != null) {
            // With null filters and tech lists, every discovered tag is routed to this activity
            // while it is resumed; onPause releases the dispatch when the screen leaves the
            // foreground.
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        // The "activityexited" broadcast is sent only when the screen is left some way other than
        // Back, and not because one of its own child screens was opened. Not from onPause, which a
        // tag touched while this screen is in front also calls.
        if (!mBackPressed) {
            if (!mActivityStarted) {
                sendBroadcast(new Intent(Constants.ActivityExitedNoBack));
            }
        }

        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Control is back from a child screen, so a later stop counts as leaving the app again.
        mActivityStarted = false;

        // Same enable rule as in setConfig: with 0 measurements both buttons stay off, and with no
        // data object they keep their disabled state.
        if (mLogData != null) {
            if (mLogData.getMeasurementCount() > 0) {
                mButtonList.setEnabled(true);
                mButtonGraph.setEnabled(true);
            } else {
                mButtonList.setEnabled(false);
                mButtonGraph.setEnabled(false);
            }
        }

        switch (requestCode) {
            case Constants.Request_Program:
                // ProgramActivity
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    // As in ProgramActivity: no "activityexited" broadcast, which would make the
                    // parent dispose the handler needed for programming.
                    mBackPressed = true;
                    finish();
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills every status field from the configuration and returns true, or blanks them and returns
     * false when there is no configuration. For the sample count, the raw count is divided by the
     * number of values per sample for the type: 300 shows 100 for Type312_3 and 150 for Type332. A
     * type not listed keeps the raw count and leaves the type text unchanged.
     */
    private boolean setConfig(String _telidType, String _telidId, String _fwVersion, GetConfigResponse _configuration, LoggingData _logData) {
        if (_configuration != null) {
            int numMeasurements = _configuration.getCount();

            switch (_telidType) {
                case Constants.Type312:
                    mTextViewType.setText(Constants.TypeDescr312);
                   break;
                case Constants.Type312_3:
                    mTextViewType.setText(Constants.TypeDescr312_3);
                    numMeasurements /= 3;
                    break;
                case Constants.Type332:
                    mTextViewType.setText(Constants.TypeDescr332);
                    numMeasurements /= 2;
                    break;
            }

            mTextViewId.setText(_telidId);
            mTextViewFwVersion.setText(_fwVersion);

            // A null start leaves the field as it is. A start of 0 ms since the epoch is treated
            // as not set and shown blank.
            Date programTime = _configuration.getStart();
            mStartTime = programTime;
            if (programTime != null) {
                if (programTime.getTime() != 0) {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    mTextViewStartTime.setText(df.format(programTime));
                } else {
                    mTextViewStartTime.setText("");
                }
            }

            int interval = _configuration.getIntervalInSec();
            if (interval > 0) {
                // The interval is shown as a clock time by adding it to a local midnight and
                // formatting the result, so 90 s reads 00:01:30. Only the time of day is printed,
                // so 86400 s or more shows just the remainder within a day; 90000 s reads
                // 01:00:00.
                Date dummy = new Date(0, 0, 0, 0, 0, 0);
                dummy.setTime(dummy.getTime() + (interval * 1000));
                SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                mTextViewInterval.setText(df.format(dummy));
            } else {
                mTextViewInterval.setText("");
            }

            mTextViewNumSamples.setText(Integer.toString(numMeasurements));

            float limitMin = _configuration.getMinimum();
            // A limit is shown only when it lies strictly between -40 and 85. For example, 25
            // reads 25.0 with one decimal in the device locale, while -40 or 85 leaves the field
            // blank.
            if (!(limitMin <= -40.0f) && !(limitMin >= 85.0f)) {
                mTextViewLimitMin.setText(String.format("%.1f", limitMin) + "\u00BAC");
            } else {
                mTextViewLimitMin.setText("");
            }

            float limitMax = _configuration.getMaximum();
            if (!(limitMax <= -40.0f) && !(limitMax >= 85.0f)) {
                mTextViewLimitMax.setText(String.format("%.1f", limitMax) + "\u00BAC");
            } else {
                mTextViewLimitMax.setText("");
            }

            // A configuration that reports valid means there is no alarm, so the field reads No;
            // otherwise it reads Yes.
            mTextViewAlarm.setText(_configuration.isValid() ? "No" : "Yes");

            // When there is no data or there are zero measurements, the background switches to the
            // no-data image.
            if (_logData != null) {
                if (_logData.getMeasurementCount() > 0) {
                    mButtonList.setEnabled(true);
                    mButtonGraph.setEnabled(true);
                } else {
                    mImageViewBackground.setImageResource(R.drawable.status_nodata);
                    mButtonList.setEnabled(false);
                    mButtonGraph.setEnabled(false);
                }
            } else {
                mImageViewBackground.setImageResource(R.drawable.status_nodata);
            }

            return true;
        } else {
            // No Configuration
            mTextViewType.setText("");
            mTextViewId.setText("");
            mTextViewFwVersion.setText("");
            mTextViewStartTime.setText("");
            mTextViewInterval.setText("");
            mTextViewNumSamples.setText("");
            mTextViewLimitMin.setText("");
            mTextViewLimitMax.setText("");
            mTextViewAlarm.setText("");

            return false;
        }
    }

}
