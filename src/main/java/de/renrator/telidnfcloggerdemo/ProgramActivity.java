/*
 * Collects new logging settings for a tag: a fixed start delay of 0, a measurement interval and
 * low and high alarm limits. Fields are filled from a LoggerInformation extra when present,
 * otherwise from defaults. Pressing the program button parses and range-checks the values, then
 * returns them as ProgramParameters with RESULT_OK and finishes. Leaving by any route other than
 * Back or that button sends an "activityexited" broadcast from onStop, which the main screen uses
 * to dispose its tag communication. NFC foreground dispatch is held while this screen is in front.
 */
package de.renrator.telidnfcloggerdemo;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.renrator.telidnfcloggerdemo.Helper.LoggerInformation;
import de.renrator.telidnfcloggerdemo.Helper.ProgramParameters;

public class ProgramActivity extends AppCompatActivity {
    // Connection related elements
    private NfcAdapter mNfcAdapter=null;
    /**
     * Points back at this activity with SINGLE_TOP, so a tag touched while this screen is in front
     * is delivered to this instance instead of starting a new activity.
     */
    private PendingIntent mPendingIntent=null;

    // Visual elements
    private CompoundButton mToggleEnable=null;
    private EditText mEditTextDelay=null;
    private EditText mEditTextInterval=null;
    private EditText mEditTextLimitMin=null;
    private EditText mEditTextLimitMax=null;

    /**
     * Marks a deliberate exit by Back or the program button. Any other exit broadcasts
     * "activityexited" from onStop.
     */
    private volatile boolean mBackPressed=false;

    /**
     * Inherited methods
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program);

        // Get NFC adapter and pending intent
        mNfcAdapter=NfcAdapter.getDefaultAdapter(this);
        mPendingIntent=PendingIntent.getActivity(this,0,new Intent(this,getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),0);

        // Get references
        mEditTextDelay=findViewById(R.id.editTextStartDelay);
        mEditTextInterval=findViewById(R.id.editTextInterval);
        mEditTextLimitMin=findViewById(R.id.editTextLimitMin);
        mEditTextLimitMax=findViewById(R.id.editTextLimitMax);
        Button buttonProgram=findViewById(R.id.buttonProgram);
        buttonProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check for valid digits in controls
                int delay=0;
                int interval=0;
                int min=0;
                int max=0;
                try {
                    if (mEditTextDelay.getText().length()>0) {
                        delay=Integer.parseInt(mEditTextDelay.getText().toString());
                    }
                    if (mEditTextInterval.getText().length()>0) {
                        interval=Integer.parseInt(mEditTextInterval.getText().toString());
                    }
                    if (mEditTextLimitMin.getText().length()>0) {
                        min=Integer.parseInt(mEditTextLimitMin.getText().toString());
                    }
                    if (mEditTextLimitMax.getText().length()>0) {
                        max=Integer.parseInt(mEditTextLimitMax.getText().toString());
                    }
                }
                catch(Exception e) {
                    showMessage("Error converting parameters. Please check the data",true);
                    return;
                }

                // Are values in valid TELID range
                try {
                    // The ints are compared with exclusive float bounds, so -40 and 85 are
                    // rejected while -39 and 84 pass. The low limit is checked first, and the high
                    // limit only once the low one passes, so at most one message is shown per
                    // click.
                    if (min<=-40.0f || min>=85.0f) {
                        showMessage("Alarm low should be between -40\u00B0C and 85\u00B0C",true);
                    } else if (max<=-40.0f || max>=85.0f) {
                        showMessage("Alarm high should be between -40\u00B0C and 85\u00B0C",true);
                    } else {
                        // Start processing in parent activity
                        ProgramParameters pp=new ProgramParameters(delay,interval,min,max);
                        Intent resultIntent=new Intent();
                        resultIntent.putExtra(Constants.ProgramParametersExtraName,pp);
                        setResult(RESULT_OK,resultIntent);
                        // Set before finish so onStop does not broadcast "activityexited". That
                        // broadcast would make the parent dispose the handler needed for
                        // programming.
                        mBackPressed=true;
                        finish();
                    }
                }
                catch(Exception e) {
                    showMessage("Error converting parameters. Please check the data",true);
                }
            }
        });

        // Initialize dialog
        LoggerInformation loggerInfo=null;
        // Without the extra, loggerInfo stays null and initValues falls back to defaults.
        if (getIntent().hasExtra(Constants.LoggerInformationExtraName)) {
            loggerInfo=(LoggerInformation)getIntent().getSerializableExtra(Constants.LoggerInformationExtraName);
        }
        initValues(loggerInfo);
        // Runs after initValues, so it overrides any delay value written there and locks the
        // field.
        mEditTextDelay.setText("0");
        mEditTextDelay.setEnabled(false);
        // This is the default result. Back or any other exit without a successful program click
        // returns RESULT_CANCELED, and the main screen then resets to its start state.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Enable pending intent
        if (mNfcAdapter!=null) {
            mNfcAdapter.enableForegroundDispatch(this,this.mPendingIntent,null,null);
        }
    }

    @Override
    protected void onPause() {
        // Disable intent
        if (mNfcAdapter!=null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Signal close to parent activity if we leave it other than via back or program. Not from
        // onPause, which a tag touched while this screen is in front also calls.
        if (!mBackPressed) {
            // While its child is active, the main screen reacts to this broadcast by disposing its
            // communication handler and unregistering its receiver.
            sendBroadcast(new Intent(Constants.ActivityExitedNoBack));
        }

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Must be set before super.onBackPressed finishes the activity. onStop runs later and
        // needs the flag to skip the broadcast.
        mBackPressed=true;
        super.onBackPressed();
    }

    /**
     * Initialize values as found in the logger flash
     */
    private void initValues(LoggerInformation _loggerInfo) {
        if (_loggerInfo!=null) {
            TextView textView=findViewById(R.id.textViewTypeProgram);
            // The raw type string is shown first. It is replaced by a description only for the
            // three known types, and any other type keeps the raw text.
            textView.setText(_loggerInfo.getTelidType());
            switch(_loggerInfo.getTelidType()) {
                case Constants.Type312:
                    textView.setText(Constants.TypeDescr312);
                    break;
                case Constants.Type312_3:
                    textView.setText(Constants.TypeDescr312_3);
                    break;
                case Constants.Type332:
                    textView.setText(Constants.TypeDescr332);
                    break;
            }
            textView=findViewById(R.id.textViewIdProgram);
            textView.setText(_loggerInfo.getTelidId());

            // The limits are cast to int for display, so a stored 25.7 appears as 25 and would be
            // programmed back as 25 if left unchanged.
            mEditTextInterval.setText(String.valueOf(_loggerInfo.getConfiguration().getIntervalInSec()));
            mEditTextLimitMin.setText(String.valueOf((int)_loggerInfo.getConfiguration().getMinimum()));
            mEditTextLimitMax.setText(String.valueOf((int)_loggerInfo.getConfiguration().getMaximum()));
        } else {
            ((TextView)findViewById(R.id.textViewTypeProgram)).setText("");
            ((TextView)findViewById(R.id.textViewIdProgram)).setText("");
            mEditTextDelay.setText(String.valueOf(0));
            // Defaults used when no logger information was passed: a 60 second interval with alarm
            // limits of 10 and 30.
            mEditTextInterval.setText(String.valueOf(60));
            mEditTextLimitMin.setText(String.valueOf(10));
            mEditTextLimitMax.setText(String.valueOf(30));
        }
    }

    /**
     * Enable/Disable all controls
     * @param _enabled
     */
    private void setControlsEnabled(boolean _enabled) {
        mEditTextInterval.setEnabled(_enabled);
        mEditTextLimitMin.setEnabled(_enabled);
        mEditTextLimitMax.setEnabled(_enabled);
    }

    /**
     * Show a toast message
     * @param message
     * @param displayLong
     */
    private void showMessage(String message,boolean displayLong) {
        Toast.makeText(this.getBaseContext(),message,displayLong?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
    }
}
