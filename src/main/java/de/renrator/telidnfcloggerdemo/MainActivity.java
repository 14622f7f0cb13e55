package de.renrator.telidnfcloggerdemo;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.renrator.telidnfcloggerdemo.Helper.LoggerInformation;
import de.renrator.telidnfcloggerdemo.Helper.LoggingData;
import de.renrator.telidnfcloggerdemo.Helper.ProgramParameters;
import de.renrator.telidnfcloggerdemo.Response.GetConfigResponse;
import de.renrator.telidnfcloggerdemo.Response.GetVersionResponse;

/**
 * Start screen of the app. It takes NFC tag intents through foreground dispatch and builds one
 * CommunicationHandler per tag. It reacts to that handler's messages on mHandler and opens
 * ProgramActivity or StatusActivity as children.
 */
public class MainActivity extends AppCompatActivity {
    // Message IDs
    private static final int MESSAGE_ID_TAG_NOTIFICATION = Constants.SERNO_READ;   // Data contains UID string
    /**
     * All message IDs share one switch on msg.what in mHandler, so each value must stay distinct
     * from the others.
     */
    private static final int MESSAGE_ID_TAG_LOST         = Constants.TAG_LOST;     // Data contains nothing

    /**
     * The handler clamps arg1 to arg2, so a count above the total shows as a full bar.
     */
    private static final int MESSAGE_ID_DATA_NOTIFICATION = Constants.MEASUREMENTS_READING; // arg1=EvenCount, arg2=TotalCount
    private static final int MESSAGE_ID_DATA_READY        = Constants.MEASUREMENTS_READ;    // Data contains LoggingData
    private static final int MESSAGE_ID_PROGRAM_READY     = Constants.PROGRAMMED;           // Nothing

    private static final int MESSAGE_ID_DATA_LOAD   = Constants.CONFIG_READ;   // Data contains GetConfigResponse
    /**
     * obj carries a GetVersionResponse, which is stored only while a LoggerInformation exists.
     */
    private static final int MESSAGE_ID_VERSION_READ = Constants.VERSION_READ;

    // Debugging
    private final boolean mDebug = false;

    // Ressources
    private final int GetStartedResource = R.drawable.getstarted;

    // Visualisation elements
    private Button mProgramButton;
    private ImageView mImageViewBackground;
    private ProgressBar mProgressBar;

    // Connection related elements
    private NfcAdapter mNfcAdapter=null;
    private PendingIntent mPendingIntent=null;
    /**
     * Anonymous listeners and the Handler use this field where "this" would mean the inner class.
     */
    private Activity mThisActivity=this;
    private CommunicationHandler mCommHandler=null;

    // Flag for active child activity
    private volatile boolean mActivityStarted=false;

    // Accessable types of logger
    private LoggerInformation mLoggerInformation=null;

    // Parameters for a programm process
    private ProgramParameters mParamToProgram=null;

    /**
     * Function of standard object
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("DEBUG", "beforesetContentView");

        setContentView(R.layout.activity_main);
        Log.d("DEBUG", "setContentView");
        // ImageView used to present actual state
        mImageViewBackground=findViewById(R.id.imageViewBackground);

        // ProgressBar for reading of data
        mProgressBar=findViewById(R.id.progressBar);

        // Get button for programming
        mProgramButton=findViewById(R.id.buttonProgramMain);
        mProgramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent startIntent=new Intent(mThisActivity,ProgramActivity.class);
                // onActivityResult ignores the request code, so Request_Program is handled the same
                // as 0 and Request_Status.
                startActivityForResult(startIntent,Constants.Request_Program);
                mActivityStarted=true;
            }
        });

        // Show SW version
        TextView swVersion=findViewById(R.id.textViewSwVersion);
        try {
            // If the package lookup fails, the text view keeps its layout default.
            swVersion.setText("V "+getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
        }
        catch(PackageManager.NameNotFoundException nnfe) {
        }

        // Set start up image (service)
        setStartupStatus(0);
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressBar.setProgressDrawable(ResourcesCompat.getDrawable(this.getResources(),R.drawable.my_progress,null));

        // Get NFC adapter and pending intent
        mNfcAdapter=NfcAdapter.getDefaultAdapter(this);
        // SINGLE_TOP delivers tag intents to onNewIntent of this instance instead of stacking a
        // new copy.
        mPendingIntent=PendingIntent.getActivity(this,0,new Intent(this,getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),0);

        // Check if we was started from outside
        Intent startintent=this.getIntent();
        // The launching intent goes through the same path as dispatched tags, so a tag that
        // started the app is handled at once. Only NDEF_DISCOVERED triggers any action.
        if (startintent!=null) {
            onNewIntent(startintent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Enable pending intent
        if (mNfcAdapter!=null) {
            // Null filters and tech lists route every discovered tag to this activity while it is
            // in front.
            mNfcAdapter.enableForegroundDispatch(this,this.mPendingIntent,null,null);
        }

        // Register close receiver
        IntentFilter filterClose=new IntentFilter();
        filterClose.addAction(Constants.ActivityExitedNoBack);
        // Registered on every resume. It is unregistered in onPause when no child is active, or by
        // the receiver itself after an "activityexited" broadcast while a child is active.
        registerReceiver(mReceiver,filterClose);

    }

    @Override
    protected void onPause() {
        // With a child screen open, the tag connection is kept so programming can start directly
        // from the child's result.
        if (!mActivityStarted) {
            // Dispose communication handler if no child activity is active
            disposeCommunicationHandler();
            unregisterReceiver(mReceiver);
        }
        if (mNfcAdapter!=null) {
            // Disable pending intent
            mNfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
            // Check configuration according to available tag technologies
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                // Stop all queued message and channel communication
                mHandler.removeCallbacksAndMessages(null);
                disposeCommunicationHandler();
                // Pending program parameters are handed over, so a command stored while no tag was
                // present is applied to this tag.
                mCommHandler=new CommunicationHandler(mHandler,intent,mParamToProgram);
            }
        } catch(Exception e) {
            showMessage("Tag could not be read",true);
        }
    }

    /**
     * Only a RESULT_OK carrying ProgramParameters leads to programming. Any other result,
     * including a cancel, resets the screen to its startup state.
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        // Check if we getting result from program child activity
        boolean setGetStarted=true;

        // Process result
        if (resultCode==RESULT_OK) {
            if (data!=null) {
                // Extract parameters
                if (data.hasExtra(Constants.ProgramParametersExtraName)) {
                    ProgramParameters progParams=(ProgramParameters)data.getSerializableExtra(Constants.ProgramParametersExtraName);
                    if (progParams!=null) {
                        if (mCommHandler!=null) {
                            // If the tag is still in range, programming starts now. Otherwise the
                            // parameters are kept in mParamToProgram and applied when the next tag
                            // arrives in onNewIntent.
                            if (mCommHandler.isTagStillPresent()) {
                                // We can directly start the program procedure
                                setGetStarted=false;
                                mCommHandler.startProgram(progParams);
                            } else {
                                // Tag out of range ==> wait for a new tag
                                setGetStarted=false;
                                mImageViewBackground.setImageResource(R.drawable.applyconfig);
                                mParamToProgram=progParams;
                            }
                        } else {
                            // Tag out of range ==> wait for a new tag
                            setGetStarted=false;
                            mImageViewBackground.setImageResource(R.drawable.applyconfig);
                            mParamToProgram=progParams;
                        }
                    }
                }
            }
        }

        // Reset background to initial setting
        if (setGetStarted) {
            setStartupStatus(0);
            mProgramButton.setEnabled(true);
        } else {
            // Disable button
            mProgramButton.setEnabled(false);
        }

        mProgressBar.setVisibility(View.INVISIBLE);
        // Cleared here so the next onPause disposes the handler again.
        mActivityStarted=false;
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onBackPressed() {
        // While a program command waits for a tag, Back cancels the wait instead of leaving.
        // setStartupStatus(0) clears mParamToProgram.
        if (mParamToProgram!=null) {
            // Program command still pending => no tag found till now
            // Stop all actions in process (reading data)
            mHandler.removeCallbacksAndMessages(null);
            setStartupStatus(0);
        } else {
            // Do the standard
            super.onBackPressed();
        }
    }

    /**
     * Dynamic broadcast receiver
     */
    private final BroadcastReceiver mReceiver=new BroadcastReceiver() {
        /**
         * Broadcast receiver member function
         */
        @Override
        public void onReceive(Context context,Intent intent) {
            switch(intent.getAction()) {
                case Constants.ActivityExitedNoBack :
                    // Only while a child is open; once this screen is back, onPause unregisters
                    if (mActivityStarted) {
                        // Dispose communication handler
                        disposeCommunicationHandler();
                        // Unregister receiver befor dispose this object
                        unregisterReceiver(this);
                    }
                    break;
            }
        }
    };

    /**
     * Handler object
     * It handles all system wide messages
     */
    private Handler mHandler=new Handler() {
        /**
         * Message handler
         */
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MESSAGE_ID_TAG_NOTIFICATION:
                    // obj must be a String of at least four characters; the first four are dropped
                    // before the rest is passed to LoggerInformation.
                    mLoggerInformation=new LoggerInformation(((String)msg.obj).substring(4));
                    break;

                case MESSAGE_ID_TAG_LOST:
                    // The startup image is restored only when no child screen covers this one.
                    if (!mActivityStarted) {
                        setStartupStatus(0);
                    }
                    // No toast while program parameters are waiting for a tag.
                    if (mParamToProgram==null) {
                        showMessage("Tag LOST",true);
                    }
                    mLoggerInformation=null;
                    break;

                case MESSAGE_ID_DATA_NOTIFICATION:
                    // The bar's maximum follows arg2 and arg1 is clamped to it. For example,
                    // arg1=120 with arg2=100 shows 100.
                    if (mProgressBar.getMax()!=msg.arg2) {
                        mProgressBar.setMax(msg.arg2);
                    }
                    if (msg.arg1<=mProgressBar.getMax()) {
                        mProgressBar.setProgress(msg.arg1);
                    } else {
                        mProgressBar.setProgress(mProgressBar.getMax());
                    }
                    break;

                // StatusActivity is opened even when mLoggerInformation is null, in which case the
                // extra is null.
                case MESSAGE_ID_DATA_READY: {
                    // Set progress to final length
                    mProgressBar.setProgress(mProgressBar.getMax());

                    if (mLoggerInformation!=null) {
                        mLoggerInformation.setLoggingData((LoggingData)msg.obj);
                    }

                    // Show status screen
                    Intent startIntent=new Intent(mThisActivity,StatusActivity.class);
                    startIntent.putExtra(Constants.LoggerInformationExtraName,mLoggerInformation);
                    startActivityForResult(startIntent,0);
                    mActivityStarted=true;
                    break;
                }

                case MESSAGE_ID_PROGRAM_READY:
                    mImageViewBackground.setImageResource(R.drawable.configsuccessful);
                    // The success image stays for 10000 ms, then the screen returns to its startup
                    // state.
                    setStartupStatus(10000);
                    break;

                case MESSAGE_ID_VERSION_READ:
                    // Store read firmware version
                    if (mLoggerInformation!=null) {
                        GetVersionResponse resp=(GetVersionResponse)msg.obj;
                        mLoggerInformation.setTelidFwVersion(resp.getFwVersion());
                    }
                    break;

                case MESSAGE_ID_DATA_LOAD:
                    // We read configuration data => we can decide what to do
                    if (mLoggerInformation!=null) {
                        mLoggerInformation.setConfiguration((GetConfigResponse) msg.obj);
                    }

                    // Disable all controls to make sure we do no illegal actions
                    mProgramButton.setEnabled(false);

                    // Do waiting screen
                    if (mLoggerInformation!=null) {
                        // With stored entries, the progress bar waits for DATA_NOTIFICATION and
                        // DATA_READY. With a count of zero, the status screen opens at once.
                        if (mLoggerInformation.getConfiguration().getCount()>0) {
                            // We reading the data from the TELID
                            mImageViewBackground.setImageResource(R.drawable.reading);
                            mProgressBar.setProgress(0);
                            mProgressBar.setVisibility(View.VISIBLE);

                        } else {
                            // No data yet, show Launcher with empty curve
                            Intent startIntent=new Intent(mThisActivity,StatusActivity.class);
                            startIntent.putExtra(Constants.LoggerInformationExtraName,mLoggerInformation);
                            startActivityForResult(startIntent,Constants.Request_Status);
                            mActivityStarted=true;

                        }
                    }
                    break;
            }
        }
    };

    /**
     * Dispose or shutdown running communication handler
     */
    private void disposeCommunicationHandler() {
        // Safe to call repeatedly; the field is null after the first call.
        if (mCommHandler!=null) {
            mCommHandler.dispose();
            mCommHandler=null;
        }
    }

    /**
     * Show a toast message
     * @param message
     * @param displayLong
     */
    private void showMessage(String message,boolean displayLong) {
        Toast.makeText(this.getBaseContext(),message,displayLong?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
    }

    /**
     * Set the startup status and delay
     * @param _delay
     */
    private void setStartupStatus(int _delay) {
        // A positive delay in ms schedules the reset on mHandler, where removeCallbacksAndMessages
        // can drop it. Zero or less resets at once, re-enables the button and discards pending
        // program parameters.
        if (_delay>0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setStartupStatus(0);
                }
            },_delay);
        } else {
            mImageViewBackground.setImageResource(GetStartedResource);
            mProgressBar.setVisibility(View.INVISIBLE);
            mProgramButton.setEnabled(true);
            mParamToProgram=null;
        }
    }
}
