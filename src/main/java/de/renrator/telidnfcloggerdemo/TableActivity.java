/*
 * Shows the logged measurements handed over by the caller as a paged table of 100 rows per page.
 * onCreate picks a layout and column set from the logger type and binds a SimpleAdapter to
 * mListViewItems. It then turns every measurement into a map keyed Timestamp and Value n and sets
 * the total page count. UpdateListView copies one page's slice of mMeasurementItems into
 * mListViewItems and notifies the adapter. The four navigation buttons read the current and total
 * page back from their labels to choose the page, and Back is tracked so onStop sends the exit
 * broadcast for any other way out.
 */
package de.renrator.telidnfcloggerdemo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import de.renrator.telidnfcloggerdemo.Helper.LoggingData;

import java.util.ArrayList;
import java.util.HashMap;

public class TableActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance. Each onCreate replaces it through
     * DeclareListViewAdapter before setAdapter, and it always wraps that instance's
     * mListViewItems.
     */
    static ListAdapter mSimpleAdapter ;
    final int MaxNumRowsPerPage = 100;

    private NfcAdapter mNfcAdapter = null;
    private PendingIntent mPendingIntent = null;

    private TextView textViewNumPage = null;
    private TextView textViewTotalPages = null;

    /**
     * mListViewItems is the list the adapter shows and is refilled in place for each page.
     * mMeasurementItems holds every row and is only appended to in onCreate.
     */
    ArrayList<HashMap<String, String>> mListViewItems = null;
    ArrayList<HashMap<String, String>> mMeasurementItems = null;

    private volatile boolean mBackPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        mPendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                0);

        // Without the type extra the type stays empty and falls to the default branch, which is
        // the single-value table.
        String telidType = "";

        Intent callingIntent = getIntent();

        if (callingIntent.hasExtra(Constants.TelidTypeExtraName)) {
            telidType = callingIntent.getStringExtra(Constants.TelidTypeExtraName);
        }

        LoggingData logData = null;
        if (callingIntent.hasExtra(Constants.LoggingDataExtraName)) {
            logData = (LoggingData) callingIntent.getSerializableExtra(
                    Constants.LoggingDataExtraName);
        }

        int listViewId = 0;

        Button buttonStart = null, buttonPrev = null, buttonNext = null, buttonEnd = null;

        mListViewItems = new ArrayList<HashMap<String, String>>();
        mMeasurementItems = new ArrayList<HashMap<String,String>>();

        // Each branch pairs a layout with its own view ids and adapter keys. The keys from Value 0
        // upward must match those built from getSensorValueStrings below; sensor values beyond the
        // listed columns are not shown.
        switch(telidType) {
            case Constants.Type312:
            default:
                setContentView(R.layout.activity_table1);
                listViewId = R.id.listView1;
                buttonStart = findViewById(R.id.buttonStart1);
                buttonPrev = findViewById(R.id.buttonPrev1);
                textViewNumPage = findViewById(R.id.textViewPageNum1);
                textViewTotalPages = findViewById(R.id.textViewPageTotal1);
                buttonNext = findViewById(R.id.buttonNext1);
                buttonEnd = findViewById(R.id.buttonEnd1);
                DeclareListViewAdapter(this, R.layout.listview_item1,
                        new String[] {"Timestamp", "Value " + String.valueOf(0) },
                        new int[] {R.id.item_timestamp1, R.id.item_value11} );

                ((TextView) findViewById(R.id.textView_titleValue11)).setText("Temp (\u00b0C)");
                break;
            case Constants.Type312_3:
                setContentView(R.layout.activity_table3);
                listViewId = R.id.listView3;
                buttonStart = findViewById(R.id.buttonStart3);
                buttonPrev = findViewById(R.id.buttonPrev3);
                textViewNumPage = findViewById(R.id.textViewPageNum3);
                textViewTotalPages = findViewById(R.id.textViewPageTotal3);
                buttonNext = findViewById(R.id.buttonNext3);
                buttonEnd = findViewById(R.id.buttonEnd3);
                DeclareListViewAdapter(this, R.layout.listview_item3,
                        new String[] {"Timestamp", "Value " + String.valueOf(0), "Value " + String.valueOf(1), "Value " + String.valueOf(2) },
                        new int[] {R.id.item_timestamp3, R.id.item_value31, R.id.item_value32, R.id.item_value33} );

                ((TextView) findViewById(R.id.textView_titleValue31)).setText("T (\u00b0C)");
                ((TextView) findViewById(R.id.textView_titleValue32)).setText("T (\u00b0C)");
                ((TextView) findViewById(R.id.textView_titleValue33)).setText("T (\u00b0C)");
                break;
            case Constants.Type332:
                setContentView(R.layout.activity_table2);
                listViewId = R.id.listView2;
                buttonStart = findViewById(R.id.buttonStart2);
                buttonPrev = findViewById(R.id.buttonPrev2);
                textViewNumPage = findViewById(R.id.textViewPageNum2);
                textViewTotalPages = findViewById(R.id.textViewPageTotal2);
                buttonNext = findViewById(R.id.buttonNext2);
                buttonEnd = findViewById(R.id.buttonEnd2);
                DeclareListViewAdapter(this, R.layout.listview_item2,
                        new String[] {"Timestamp", "Value " + String.valueOf(0), "Value " + String.valueOf(1) },
                        new int[] {R.id.item_timestamp2, R.id.item_value21, R.id.item_value22} );
                ((TextView) findViewById(R.id.textView_titleValue21)).setText("Humid (%)");
                ((TextView) findViewById(R.id.textView_titleValue22)).setText("Temp (\u00b0C)");
                break;
        }

        ListView listView = findViewById(listViewId);
        listView.setAdapter(mSimpleAdapter);
        // Start always goes to page 1, even when there are no rows.
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateListView(1);
            }
        });
        buttonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current page is parsed back from its label, so that label must hold only the
                // number that UpdateListView writes.
                int currentPage = Integer.parseInt(textViewNumPage.getText().toString());

                if (currentPage > 1) {
                    currentPage--;
                    UpdateListView(currentPage);
                }
            }
        });
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPage = Integer.parseInt(textViewNumPage.getText().toString());
                // The total label has the form "/ N", and stripping the prefix leaves N. With 0
                // rows N is 0, so Next never advances.
                int totalPages = Integer.parseInt(textViewTotalPages.getText().toString().replace("/ ", ""));

                if (currentPage < totalPages) {
                    currentPage++;

                    UpdateListView(currentPage);
                }
            }
        });
        buttonEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int totalPages = Integer.parseInt(textViewTotalPages.getText().toString().replace("/ ", ""));

                // With no rows there are 0 pages; the table then stays on page 1, where it opened.
                UpdateListView(Math.max(totalPages, 1));
            }
        });

        // Add all measurement data into local items dictionary
        if (logData != null) {
            for (int counter = 0; counter < logData.getMeasurementCount(); counter++) {
                HashMap<String, String> newMap = new HashMap<>();

                // Each measurement becomes one row map, and its value keys are numbered from 0 in
                // sensor order.
                newMap.put("Timestamp", logData.getMeasurement(counter).getTimestampString());

                String[] sensorValues = logData.getMeasurement(counter).getSensorValueStrings(false);
                for (int i = 0; i < sensorValues.length; i++) {
                    newMap.put("Value " + String.valueOf(i), sensorValues[i]);
                }
                mMeasurementItems.add(newMap);
            }

            // Determine number of pages
            float entriesPerPage = MaxNumRowsPerPage;
            float totalEntries = mMeasurementItems.size();
            // Float division followed by a ceiling: 250 rows give 2.5 and so 3 pages, while 200
            // rows give exactly 2. The label is set only when data came with the intent.
            float pages = totalEntries / entriesPerPage;

            textViewTotalPages.setText("/ " + String.valueOf((int) Math.ceil(pages)));
        }

        // Shows the first page. This must run after the adapter is declared and the rows are
        // filled.
        UpdateListView(1);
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
        // This screen opens no child screens, so every stop other than Back sends the exit
        // broadcast. Not from onPause, which a tag touched while this screen is in front also calls.
        if (!mBackPressed) {
            sendBroadcast(new Intent(Constants.ActivityExitedNoBack));
        }

        super.onStop();
    }

    /**
     * The from keys and to view ids are paired by position, so both arrays must have the same
     * order and length.
     */
    private void DeclareListViewAdapter(Context context, int resource, String[] from, int[] to) {
        mSimpleAdapter = new SimpleAdapter(context, mListViewItems, resource, from, to);

    }

    /**
     * Page p shows indices (p-1)*100 through p*100-1, cut off at the end of the data; page 3 of
     * 250 rows shows indices 200 to 249, which is 50 rows. A page past the end shows an empty
     * list, but its number is still displayed. The adapter is notified through the BaseAdapter
     * cast, which holds because it is a SimpleAdapter.
     */
    private void UpdateListView(int _currentPage) {
        textViewNumPage.setText(String.valueOf(_currentPage));

        int keyOffset = (_currentPage - 1) * MaxNumRowsPerPage;
        mListViewItems.clear();

        for (int counter = 0 + keyOffset; counter < (_currentPage * MaxNumRowsPerPage); counter++) {
            if (counter < mMeasurementItems.size()) {
                mListViewItems.add(mMeasurementItems.get(counter));
            }
        }

        ((BaseAdapter) mSimpleAdapter).notifyDataSetChanged();
    }
}
