/*
 * Runs a fingerprint attendance screen. Each press of the capture button first checks that
 * automatic date and time is on and that the clock has not gone back past the last stored time,
 * then asks the fingerprint module to build a template. The module reports back through mHandler,
 * which compares the new template with every user loaded from bioscan.csv. On the first match it
 * appends a row to today's sheet, named after sendDate, and shows a success dialog. The user list
 * and the id row count are filled in onCreate and refreshed after each write, and the device is
 * opened in onResume and closed in onStop.
 */
package com.dalvevio.fpdemo;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dalvevio.device.FPModule;
import com.google.android.material.snackbar.Snackbar;
import com.mantra.mfs100.FingerData;
import com.opencsv.CSVWriter;
import com.univocity.parsers.common.processor.RowListProcessor;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import alrimex.com.bioscan.R;
import alrimex.com.bioscan.animation.PulseAnimation;
import alrimex.com.bioscan.helper.CountryRegister;
import alrimex.com.bioscan.session.SessionManager;

/**
 * Holds the loaded users, the buffers the fingerprint module fills, and the row count of today's
 * sheet; the button listener and mHandler read and write these same fields, so they all act on one
 * shared state.
 */
public class MarkAttendanceFp07 extends AppCompatActivity {

    private static final String TAG = MarkAttendanceFp07.class.getSimpleName();
    /**
     * Both reader methods replace this with a fresh instance before parsing, so no field selection
     * carries over from one file to the other.
     */
    CsvParserSettings parserSettings;
    Button btnSyncCapture;
    TextView lblMessage;
    ImageView icon_youtube, imgFinger;
    private TextView tvDevStatu, tvFpStatu;
    /**
     * Registered users in the row order of bioscan.csv; ReadUsersList clears it and refills it,
     * and matchedIndex points into it.
     */
    ArrayList<CountryRegister> list_show_users = new ArrayList<>();
    /**
     * One entry per data row of today's sheet, taken from its id column; the header row is not
     * included because header extraction is on.
     */
    ArrayList<String> list_count = new ArrayList<>();
    public String _testKey = "";
    SessionManager sessionManager;
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    String sendDate;

    private FPModule fpm = new FPModule();
    /**
     * The module writes image bytes here on message 7, and only the first bmpsize bytes are
     * decoded.
     */
    private byte[] bmpdata = new byte[93238];
    private int bmpsize = 0;
    private byte[] refdata = new byte[1024];
    private int refsize = 0;
    /**
     * Receives the generated template; Verify_Template is assigned this same array object, so both
     * names refer to one buffer that each new scan overwrites.
     */
    private byte[] matdata = new byte[1024];
    private int matsize = 0;
    /**
     * Value 0 sends a successful template message into the matching path, and the button sets it
     * only after the module accepts the request.
     */
    private int worktype = 0;
    byte[] Enroll_Template;
    byte[] Verify_Template;
    /**
     * Number of data rows in today's sheet, recomputed by ReadAttendanceList after every write;
     * the button compares it with the user count.
     */
    int id = 0;
    Context context;

    private FingerData lastCapFingerData = null;

    ScannerAction scannerAction = ScannerAction.Capture;
    int timeout = 10000;
    boolean isfingerFound = false, isShowSuccess = true;
    /**
     * Index of the last matched user; it is read only when isfingerFound was set in the same pass.
     */
    int matchedIndex = -1;

    // Receives status, template and image events from the fingerprint module
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dispatches on msg.what as the status texts describe it: 1 carries the device state
            // in arg1, 2 and 3 are finger prompts, 5 is a template result, 7 means an image is
            // ready, and 8 is a time out. Any other code is ignored.
            switch (msg.what) {
                case 1:
                    // An arg1 value not listed here leaves the label unchanged.
                    switch (msg.arg1) {
                        case -2:
                            tvFpStatu.setText("Open Device Fail");
                            break;
                        case 0:
                            tvFpStatu.setText("Open Device OK");
                            break;
                        case 1:
                            tvFpStatu.setText("USB Device Attached");
                            break;
                        case 2:
                            tvFpStatu.setText("USB Device Detached");
                            break;
                        case 3:
                            tvFpStatu.setText("Device Close");
                            break;
                    }
                    break;
                case 2:
                    tvFpStatu.setText("Please Finger");
                    break;
                case 3:
                    tvFpStatu.setText("Lift Finger");
                    break;
                case 5:
                    // arg1 of 1 is the success case; any other value shows the failure text and
                    // matches nothing.
                    if (msg.arg1 == 1) {
                        if (worktype == 0) {
                            tvFpStatu.setText("Generate Template OK");
                            // GetTemplateByGen fills matdata and returns the template length, and
                            // matsize limits MatchTemplate to that many bytes.
                            matsize = fpm.GetTemplateByGen(matdata);
                            Verify_Template = matdata;
                            isfingerFound = false;

                            // The loop stops at the first user whose stored template matches at
                            // threshold 80, so when several match, file order decides. For
                            // example, if users 0 and 2 both match, index 0 is recorded. Users
                            // whose template failed to decode carry a zero-length array.
                            if (list_show_users.size() > 0) {
                                for (int i = 0; i < list_show_users.size(); i++) {
                                    boolean matched = fpm.MatchTemplate(list_show_users.get(i).getFingerPrintArray(),
                                            list_show_users.get(i).getFingerPrintArray().length,
                                            matdata, matsize, 80);
                                    if (matched) {
                                        Log.v("finger found", new SimpleDateFormat(
                                                "HH:mm:ss", Locale.US)
                                                .format(new Date()));
                                        // Only the time of day is stored in the row, because the
                                        // date is already part of the sheet's file name.
                                        String startTime = new SimpleDateFormat(
                                                "HH:mm:ss", Locale.US)
                                                .format(new Date());
                                        isfingerFound = true;
                                        matchedIndex = i;
                                        SetTextOnUIThread("Finger matched with score: " + matched + " " + list_show_users.get(i).getName());
                                        // Each match appends a new row, so the same user scanned
                                        // twice gets two rows. The write also rereads the sheet,
                                        // which raises id by one.
                                        writeToCsvAttendance(list_show_users.get(i).getId(), startTime, list_show_users.get(i).getName() + " " + list_show_users.get(i).getSurname());
                                        break;
                                    }

                                    // This line is reached only on the last iteration without an
                                    // earlier break, so the message appears once and only when no
                                    // user matched.
                                    if (i == list_show_users.size() - 1) {
                                        SetTextOnUIThread("Finger not matched");
                                        Log.v("finger not found", new SimpleDateFormat(
                                                "HH:mm:ss", Locale.US)
                                                .format(new Date()));
                                    }
                                }
                            } else {
                                SetTextOnUIThread("No users found. Please register user");
                            }

                            if (isfingerFound) {
                                Log.v("checie end", new SimpleDateFormat(
                                        "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                                        .format(new Date()));
                                // Building the dialog in runOnUiThread keeps all view work on the
                                // main thread.
                                runOnUiThread(() -> {
                                    final Dialog dialog = new Dialog(context);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.success_layout);

                                    // Only a missing animation resource is caught here; in that
                                    // case the dialog is still filled in and shown, just without
                                    // the animation.
                                    try {
                                        LinearLayout ll = dialog.findViewById(R.id.llmain);

                                        ll.setVisibility(View.VISIBLE);
                                        Animation anim = AnimationUtils.loadAnimation(context, R.anim.anim);
                                        anim.setDuration(300);
                                        ll.setAnimation(anim);
                                        ll.animate();
                                        anim.start();
                                    } catch (Resources.NotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    TextView txtNm = dialog.findViewById(R.id.txtRegistrationNo);

                                    Button btnok = dialog.findViewById(R.id.btnok);
                                    txtNm.setText(list_show_users.get(matchedIndex).getName() + " " + list_show_users.get(matchedIndex).getSurname());
                                    // The pulse repeats indefinitely, reversing each time, while
                                    // the dialog is shown.
                                    PulseAnimation.create().with(txtNm)
                                            .setDuration(600)
                                            .setRepeatCount(Animation.INFINITE)
                                            .setRepeatMode(Animation.REVERSE)
                                            .start();

                                    // The OK button clears the label, drops the Verify_Template
                                    // reference and puts back the placeholder finger image.
                                    // Another scan needs another press of the capture button.
                                    btnok.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.cancel();
                                            dialog.dismiss();
                                            SetTextOnUIThread("");
                                            Verify_Template = null;
                                            imgFinger.setImageResource(R.drawable.finger);
                                        }
                                    });

                                    // Because the dialog is not cancelable, back and outside
                                    // touches do not close it; only OK does.
                                    dialog.setCancelable(false);
                                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    dialog.show();
                                });
                            }
                        } else {
                            tvFpStatu.setText("Enrol Template OK");
                        }
                    } else {
                        tvFpStatu.setText("Generate Template Fail");
                    }
                    break;
                case 7:
                    // GetBmpImage fills the buffer and returns the byte count. decodeByteArray
                    // returns null for bytes it cannot decode, and a null bitmap leaves the view
                    // empty.
                    bmpsize = fpm.GetBmpImage(bmpdata);
                    Bitmap bm = BitmapFactory.decodeByteArray(bmpdata, 0, bmpsize);
                    imgFinger.setImageBitmap(bm);
                    break;
                case 8:
                    tvFpStatu.setText("Time Out");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: the controls are bound first because mHandler and SetTextOnUIThread
        // use lblMessage, and the users are loaded before the sheet header is written so that each
        // user gets a placeholder row.
        setContentView(R.layout.activity_mark_attendance);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // This call replaces the permit-all policy set just above, so disk and network access on
        // the main thread end up logged rather than blocked.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()   // or .detectAll() for all detectable problems
                .penaltyLog()
                .build());
        sessionManager = new SessionManager(this);
        context = this;
        // Computed once here, so every row written during this activity's lifetime goes to the
        // file for the date on which it was created.
        sendDate = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.ENGLISH)
                .format(new Date());
        FindFormControls();

        try {
            ReadUsersList();
        } catch (IOException e) {
            e.printStackTrace();
        }

        writeToCsvHeaderAttendanceSheet();

        try {
            fpm.InitMatch();
            fpm.SetContextHandler(this, mHandler);
            // The largest int value is passed here, not the timeout field.
            fpm.SetTimeOut(Integer.MAX_VALUE);
            fpm.SetLastCheckLift(true);
        } catch (Exception e) {
            Log.v("yele", e.toString());
        }
    }

    /**
     * Creates today's sheet only when it does not exist yet: a header row plus one row per user
     * with "-" as the time. An existing file is left untouched. For example, with 3 users the new
     * file has 4 lines and id becomes 3.
     */
    private void writeToCsvHeaderAttendanceSheet() {
        try {
            File path = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folderName));
            if (!path.exists()) {
                // mkdir creates only the last directory level, under the external storage root.
                path.mkdir();
            }

            File file = new File(path + File.separator + sendDate + ".csv");
            if (!file.exists()) {
                // Append mode has no effect here because this branch runs only when the file is
                // absent.
                FileWriter mFileWriter = new FileWriter(path + File.separator + sendDate + ".csv", true);
                CSVWriter csvWriter = new CSVWriter(mFileWriter);
                List<String[]> data = new ArrayList<String[]>();
                data.add(new String[]{
                        "id",
                        "time",
                        "fullname"
                });
                for (int i = 0; i < list_show_users.size(); i++) {
                    data.add(new String[]{
                            list_show_users.get(i).getId(),
                            "-",
                            list_show_users.get(i).getName() + " " + list_show_users.get(i).getSurname()
                    });
                }
                csvWriter.writeAll(data);
                // Closing the CSV writer also flushes and closes the FileWriter underneath it.
                csvWriter.close();

                // id is refreshed only when a new sheet was written; otherwise it keeps the value
                // from ReadUsersList.
                ReadAttendanceList();
            }
        } catch (IOException e) {
            e.printStackTrace();
            showToast(e.toString());
        }
    }

    /**
     * Makes sure the sheet exists, creating the header and placeholder rows if needed, then
     * appends one id, time and name row and rereads the sheet so that id includes the new row.
     */
    private void writeToCsvAttendance(String mark_attendance_userid, String time, String fullname) {
        try {
            File path = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folderName));
            File file = new File(path + File.separator + sendDate + ".csv");
            if (!file.exists()) {
                writeToCsvHeaderAttendanceSheet();
            }
            if (!path.exists()) {
                path.mkdir();
            }
            FileWriter mFileWriter = new FileWriter(path + File.separator + sendDate + ".csv", true);
            CSVWriter csvWriter = new CSVWriter(mFileWriter);
            List<String[]> data = new ArrayList<String[]>();
            data.add(new String[]{
                    mark_attendance_userid,
                    time,
                    fullname
            });

            csvWriter.writeAll(data);
            csvWriter.close();

            ReadAttendanceList();

        } catch (IOException e) {
            e.printStackTrace();
            showToast(e.toString());
        }
    }


    /**
     * Loads bioscan.csv from the app folder into list_show_users. The selected fields fix the
     * column order of each row, so row[0] to row[9] follow the selectFields list whatever the
     * order in the file.
     */
    private void ReadUsersList() throws IOException {
        list_show_users.clear();
        File f = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folderName) + File.separator + "bioscan.csv");
        if (f.exists()) {
            parserSettings = new CsvParserSettings();
            parserSettings.getFormat().setLineSeparator("\n");
            parserSettings.selectFields("id", "name", "surname", "address", "mobile", "email", "designation", "dob", "gender", "fingerPrintArray");
            try {
                List<String[]> allRows = parseWithSettings(parserSettings, getString(R.string.folderName) + File.separator + "bioscan.csv");
                for (String[] row : allRows) {
                    // Rows whose id starts with "-" are left out of the user list.
                    if (!row[0].startsWith("-")) {
                        try {
                            // The fingerprint column is Base64 without line wrapping. If decoding
                            // or building the entry throws, the user is still added, with an empty
                            // designation and a zero-length template that the match loop passes
                            // with length 0.
                            list_show_users.add(new CountryRegister(row[0], row[1], row[2], row[3], row[4], row[5], row[6], row[7], row[8], Base64.decode(row[9], Base64.NO_WRAP)));
                        } catch (Exception e) {
                            list_show_users.add(new CountryRegister(row[0], row[1], row[2], row[3], row[4], row[5], "", row[7], row[8], new byte[0]));
                        }
                    }
                }
                Log.v("lebc", String.valueOf(list_show_users.size()));
                // With at least one user the sheet row count is read here; onCreate may then read
                // it again after writing the header.
                if (list_show_users.size() < 1)
                    showToast("No users found. Please register user");
                else
                    ReadAttendanceList();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            showToast("No users found. Please register user");
        }
    }


    /**
     * Sets id to the number of data rows in today's sheet. id stays 0 when the file is missing or
     * cannot be opened, because it is reset before any reading.
     */
    private void ReadAttendanceList() {
        list_count.clear();
        id = 0;
        File f = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folderName) + File.separator + sendDate + ".csv");
        if (f.exists()) {
            parserSettings = new CsvParserSettings();
            parserSettings.getFormat().setLineSeparator("\n");
            parserSettings.selectFields("id");
            try {
                List<String[]> allRows = parseWithSettings(parserSettings, getString(R.string.folderName) + File.separator + sendDate + ".csv");
                for (String[] x : allRows) {
                    // Only the id column was selected, so x[0] is that column's value for each
                    // row.
                    list_count.add(x[0]);
                }
                if (list_count.size() > 0) {
                    id = list_count.size();
                } else {
                    id = 0;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            id = 0;
        }
    }

    /**
     * Parses a file whose path is relative to the external storage root and returns every data
     * row. With header extraction on, the first line names the columns and is not returned. The
     * 8000-character column limit has to hold the longest Base64 template, or the parser fails on
     * that column.
     */
    private List<String[]> parseWithSettings(CsvParserSettings csvParserSettings, String fileName) throws FileNotFoundException {
        RowListProcessor rowListProcessor = new RowListProcessor();

        csvParserSettings.setProcessor(rowListProcessor);
        csvParserSettings.setHeaderExtractionEnabled(true);
        csvParserSettings.setMaxCharsPerColumn(8000);
        CsvParser parser = new CsvParser(csvParserSettings);
        parser.parse(new FileReader(Environment.getExternalStorageDirectory() + File.separator + fileName));
        return rowListProcessor.getRows();
    }

    /**
     * Only fine location permission is checked.
     */
    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * The grant result arrives later in onRequestPermissionsResult with request code 34.
     */
    private void requestPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");

            showSnackbar(R.string.permission_rationale,
                    android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            ActivityCompat.requestPermissions(MarkAttendanceFp07.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    });
        } else {
            Log.i(TAG, "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(MarkAttendanceFp07.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        // Results for other request codes are ignored, and a grant needs no further action here.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Permission denied: offer a shortcut to the app settings screen.
                showSnackbar(R.string.permission_denied_explanation,
                        R.string.settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package",
                                        "alrimex.com.bioscan", null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
            }
        }
    }

    /**
     * Binds the views and sets up both click listeners. The two status fields point to lblMessage,
     * so device status, prompts and match results all overwrite one another in that one label.
     */
    public void FindFormControls() {

        icon_youtube = findViewById(R.id.icon_youtube);
        // Opens the video with an app that handles the vnd.youtube scheme, and falls back to the
        // web URL when no such activity exists.
        icon_youtube.setOnClickListener(view -> {
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:dnVs57VxrLk"));
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=dnVs57VxrLk"));
            try {
                startActivity(appIntent);
            } catch (ActivityNotFoundException ex) {
                startActivity(webIntent);
            }
        });

        lblMessage = findViewById(R.id.lblMessage);
        tvDevStatu = lblMessage;
        tvFpStatu = lblMessage;
        imgFinger = findViewById(R.id.imgFinger);

        btnSyncCapture = findViewById(R.id.btnSyncCapture);
        btnSyncCapture.setOnClickListener(view -> {
            scannerAction = ScannerAction.Verify;

            // AUTO_TIME is 1 when automatic time is on; the default of 0 means an unset value
            // counts as off.
            int autoTimeSetting = Settings.Global.getInt(getContentResolver(),
                    Settings.Global.AUTO_TIME, 0);
            if (autoTimeSetting == 1) {
                String date = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                        .format(new Date());
                // The stored time acts as a high-water mark, and the first press ever stores the
                // current time.
                if (SessionManager.getDateTime() == null || SessionManager.getDateTime().contentEquals("")) {
                    SessionManager.setDateTime(date);
                }
                Log.v("asdf", SessionManager.getDateTime().compareTo(date) + "," + SessionManager.getDateTime() + "," + date);
                // These strings have fixed-width, zero-padded fields, so comparing them as text
                // orders them like times. For example, stored 10:05:00 against now 10:04:59 on the
                // same day gives a result above 0, and the press is rejected.
                if (SessionManager.getDateTime().compareTo(date) <= 0) {
                    // With 3 users a new sheet starts at id 3. The first mark makes id 4, which is
                    // not above 4, and the second makes id 5, so from the next press on this
                    // dialog is shown instead of a scan.
                    if (id > list_show_users.size() + 1) {
                        final Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.ad_layout_mark);
                        Button btnAd = dialog.findViewById(R.id.btnAd);
                        // The dialog's button opens a second, cancelable contact dialog.
                        btnAd.setOnClickListener(view1 -> {
                            final Dialog dialog1 = new Dialog(context);
                            dialog1.setContentView(R.layout.dialog_contact);
                            dialog1.setCancelable(true);
                            dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog1.setTitle("Contact Us");
                            TextView txtNumber = (TextView) dialog1.findViewById(R.id.txtNumber);
                            TextView txtEmail = (TextView) dialog1.findViewById(R.id.txtEmail);
                            txtNumber.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    // Copies the shown number, with surrounding whitespace
                                    // trimmed, to the clipboard.
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("ContactNo", txtNumber.getText().toString().trim());
                                    clipboard.setPrimaryClip(clip);
                                    showToast("Number Copied");
                                }
                            });

                            txtEmail.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    try {
                                        // Builds a prefilled email and lets the user pick an app;
                                        // with no email client a toast is shown, and any other
                                        // exception is swallowed.
                                        Intent email = new Intent(android.content.Intent.ACTION_SEND);
                                        email.setType("message/rfc822");
                                        email.putExtra(android.content.Intent.EXTRA_EMAIL,
                                                new String[]{"contact@company.example"});
                                        email.putExtra(android.content.Intent.EXTRA_SUBJECT, "Reg :  BioScan Application");
                                        email.putExtra(android.content.Intent.EXTRA_TEXT,
                                                "Hey!!! I'm Interested to know more about BioScan - Complete Biometric Attendance Management System.\nMy Requirement and contact number is :-     ");

                                        try {
                                            startActivity(Intent.createChooser(email, "Send mail..."));
                                        } catch (android.content.ActivityNotFoundException ex) {
                                            Toast.makeText(MarkAttendanceFp07.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            });

                            dialog1.show();
                        });
                        dialog.setCancelable(true);
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        dialog.show();
                    } else {
                        // The stored time is updated only on the path that starts a scan, not when
                        // the dialog is shown.
                        SessionManager.setDateTime(date);
                        scannerAction = ScannerAction.Verify;
                        // The result arrives later in mHandler as message 5. When the module
                        // refuses the request, worktype is left as it was and "Busy" is shown.
                        if (fpm.GenerateTemplate(1)) {
                            worktype = 0;
                        } else {
                            Toast.makeText(this, "Busy", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    showToast("Date and Time was changed in the phone");
                }
            } else {
                showToast("Please enable Automatic date & time in the Settings");
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Posts the toast to the UI thread, so any thread may call this; it uses the context field set
     * in onCreate.
     */
    public void showToast(final String message) {
        try {
            runOnUiThread(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
        } catch (Exception e) {

        }
    }

    /**
     * Shows a {@link Snackbar}.
     *
     * @param mainTextStringId The id for the string resource for the Snackbar text.
     * @param actionStringId   The text of the action item.
     * @param listener         The listener associated with the Snackbar action.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId,
                              View.OnClickListener listener) {
        // The snackbar stays until its action is tapped or it is dismissed.
        Snackbar.make(findViewById(android.R.id.content),
                getString(mainTextStringId),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(actionStringId), listener).show();
    }

    /**
     * Shows a {@link Snackbar} using {@code text}.
     *
     * @param text The Snackbar text.
     */
    private void showSnackbar(final String text) {
        // The snackbar is shown only when the content view is found.
        View container = findViewById(android.R.id.content);
        if (container != null) {
            Snackbar.make(container, text, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }


    @Override
    public void onStart() {
        // Permission is checked on every start, before super.onStart.
        if (!checkPermissions()) {
            requestPermissions();
        }
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onResume: unregister and close here, and register and open again there, so
        // the device is released whenever the activity stops.
        fpm.PauseUnRegister();
        fpm.CloseDevice();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        fpm.ResumeRegister();
        fpm.OpenDevice();
    }

    /**
     * Posts the text to the label's queue so that any thread can update it.
     */
    private void SetTextOnUIThread(final String str) {
        try {
            lblMessage.post(() -> lblMessage.setText(str));
        } catch (Exception e) {
            showToast(e.toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private enum ScannerAction {
        Capture,
        Verify
    }

}
