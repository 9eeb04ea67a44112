/*
 * Runs a fingerprint attendance screen: it loads registered users and their stored fingerprint
 * templates from bioscan.csv on external storage, and keeps one attendance CSV per day named after
 * the date. onCreate reads the users first, because the day's file is seeded with one placeholder
 * row per loaded user. Each onResume chains two AsyncTasks, start then Init, that build the
 * SecuGen library object, get USB permission and open the reader, which sets the image size that
 * capture needs. A button press checks the clock and starts a worker thread that captures a
 * finger, matches it against each user in turn and appends a row for the first match.
 */
package alrimex.com.bioscan;

import SecuGen.FDxSDKPro.JSGFPLib;
import SecuGen.FDxSDKPro.SGAutoOnEventNotifier;
import SecuGen.FDxSDKPro.SGDeviceInfoParam;
import SecuGen.FDxSDKPro.SGFingerInfo;
import SecuGen.FDxSDKPro.SGFingerPresentEvent;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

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
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import alrimex.com.bioscan.animation.PulseAnimation;
import alrimex.com.bioscan.helper.CountryRegister;
import alrimex.com.bioscan.session.SessionManager;

/**
 * Acts as its own Runnable so that the capture button can run StartSyncCapture on a new Thread,
 * off the main thread.
 */
public class MarkAttendanceSecugen extends AppCompatActivity implements Runnable, SGFingerPresentEvent {

    private static final String TAG = "MarkAttendanceSecugen";

    /**
     * The same action string goes into the PendingIntent passed to requestPermission and into the
     * IntentFilter that mUsbReceiver is registered with, so the two must stay equal for the
     * permission result to be delivered.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    Context context;
    ImageView icon_youtube;
    TextView lblMessage;
    static TextView txt_dob;
    ImageView imgFinger;
    Button btnSyncCapture;
    String sendDate;

    SessionManager sessionManager;

    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    /**
     * Filled by ReadUsersList in file order; matchedIndex and the success dialog index into this
     * list.
     */
    ArrayList<CountryRegister> list_show_users = new ArrayList<CountryRegister>();
    ArrayList<CountryRegister> list_show_users1 = new ArrayList<CountryRegister>();
    /**
     * Holds the id column of every data row in today's attendance file; only its size is used, to
     * set id.
     */
    ArrayList<String> list_count = new ArrayList<>();
    public String _testKey = "";
    CsvParserSettings parserSettings;
    Bitmap bitmap;
    /**
     * Number of data rows in today's attendance file, header excluded, recomputed by
     * ReadAttendanceList after every write; the capture button compares it with the user count.
     */
    int id = 0;

    private enum ScannerAction {
        Capture,
        Verify
    };

    private FingerData lastCapFingerData = null;

    /**
     * Selects the branch taken in StartSyncCapture; the capture button always sets it to Verify
     * before starting the thread.
     */
    ScannerAction scannerAction = ScannerAction.Verify;

    /**
     * Set from the device info once the reader opens; as int fields they stay 0 until then, so
     * capture buffers and bitmaps would be sized from zero.
     */
    int mImageWidth;
    int mImageHeight;

    /**
     * Created fresh in start.doInBackground on every resume, and used by Init, StartSyncCapture,
     * verify and onPause.
     */
    private JSGFPLib sgfplib;
    /**
     * True only between a successful OpenDevice in Init.onPostExecute and CloseDevice in onPause,
     * so the device is closed once per open.
     */
    private boolean bSecuGenDeviceOpened;
    private PendingIntent mPermissionIntent;
    private IntentFilter filter;
    /**
     * Reset to false by start on each resume, so Init asks the system for USB permission at most
     * once per resume.
     */
    private boolean usbPermissionRequested;
    private Bitmap grayBitmap;
    private int[] grayBuffer;
    /**
     * Passed as the timeout argument of each GetImageEx call in StartSyncCapture.
     */
    int timeout = 10000;
    long error;
    private boolean mLed;
    /**
     * One-element array used as an out-parameter that GetMaxTemplateSize fills.
     */
    private int[] mMaxTemplateSize;
    private Button mButtonLed, mButtonCapture;
    private int mImageDPI;
    private SGAutoOnEventNotifier autoOn;

    private String BASE64STRING = "";
    private String REALPATH = "";

    /**
     * Only logs the outcome of the USB permission request; opening the device is left to
     * Init.onPostExecute, which checks hasPermission itself.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice == null) {
                            Log.e(TAG, "mUsbReceiver.onReceive() Device is null");
                        }
                    } else {
                        Log.e(TAG, "mUsbReceiver.onReceive() permission denied for device " + usbDevice);
                    }
                }
            }
        }
    };
    /**
     * Set by Init from GetUsbDevice; null means no supported sensor was found.
     */
    UsbDevice usbDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mark_attendance);

        sessionManager = new SessionManager(this);

        context = MarkAttendanceSecugen.this;

        // Computed once per activity instance, so rows keep going to the same day's file while the
        // activity stays alive, even after midnight.
        sendDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());

        FindFormControls();

        // permitAll lets the CSV reads and writes that follow run on the main thread without
        // StrictMode flagging the disk access.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        try {
            ReadUsersList();
        } catch (IOException e) {
            e.printStackTrace();
        }

        writeToCsvHeaderAttendanceSheet();

    }

    /**
     * Creates today's file only if it is missing: a header id,time,fullname, then one row per
     * loaded user with time "-". For three users that gives a header plus three rows, so the
     * ReadAttendanceList call at the end sets id to 3. An existing file is left untouched.
     */
    private void writeToCsvHeaderAttendanceSheet() {

        try {
            File folderName = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folderName));
            if (!folderName.exists()) {
                // mkdir creates only the last folder level, and its boolean result is not checked.
                folderName.mkdir();
            }

            File fileAttendance = new File(folderName + File.separator + sendDate + ".csv");
            if (!fileAttendance.exists()) {

                FileWriter FileWriteAttendance = new FileWriter(folderName + File.separator + sendDate + ".csv", true);
                CSVWriter writerAttendance = new CSVWriter(FileWriteAttendance);
                List<String[]> data = new ArrayList<String[]>();

                data.add(new String[]{"id", "time", "fullname"});

                for (int j = 0; j < list_show_users.size(); j++) {
                    data.add(new String[]{list_show_users.get(j).getId(), "-", list_show_users.get(j).getName() + " " + list_show_users.get(j).getSurname()});
                }

                writerAttendance.writeAll(data);
                writerAttendance.close();

                ReadAttendanceList();
            }

        } catch (IOException e) {
            e.printStackTrace();
            showToast(e.toString());
        }

    }

    /**
     * Called from the capture worker thread after a match; appends one id,time,name row to today's
     * file and refreshes id, so each recorded scan raises id by one.
     */
    private void writeToCsvAttendance(String userID, String time, String user) {

        try {

            File folderName = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folderName));
            File fileAttendance = new File(folderName + File.separator + sendDate + ".csv");

            // Seeds a missing file with the header and placeholder rows first, so the appended row
            // never becomes the header line.
            if (!fileAttendance.exists()) {
                writeToCsvHeaderAttendanceSheet();
            }

            if (!folderName.exists()) {
                folderName.mkdir();
            }

            FileWriter FileWriteAttendance = new FileWriter(folderName + File.separator + sendDate + ".csv", true);
            CSVWriter writerAttendance = new CSVWriter(FileWriteAttendance);
            List<String[]> data = new ArrayList<String[]>();

            data.add(new String[]{userID, time, user});

            writerAttendance.writeAll(data);
            writerAttendance.close();

            ReadAttendanceList();

        } catch (IOException e) {
            e.printStackTrace();
            showToast(e.toString());
        }
    }

    /**
     * The named fields are selected in this order, so row[0] to row[9] always map to id through
     * fingerPrintArray, whatever the column order in the file. A missing file or a file with no
     * usable rows only shows a toast and leaves the user list empty.
     */
    private void ReadUsersList() throws IOException {
        list_show_users.clear();

        File fileName = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folderName) + File.separator + "bioscan.csv");

        if (!fileName.exists()) {
            showToast("No users found. Please register user");
        } else {

            parserSettings = new CsvParserSettings();
            parserSettings.getFormat().setLineSeparator("\n");
            parserSettings.selectFields("id", "name", "surname", "address", "mobile", "email", "designation", "dob", "gender", "fingerPrintArray");

            try {

                List<String[]> allRows = parseWithSettings(parserSettings, getString(R.string.folderName) + File.separator + "bioscan.csv");

                for (String[] row : allRows) {
                    // Rows whose id begins with "-" are skipped and never loaded as users.
                    if (!row[0].startsWith("-")) {
                        CountryRegister user = null;
                        try {
                            // The last column holds the template as Base64 without line breaks and
                            // is decoded back into bytes for MatchTemplate.
                            user = new CountryRegister(row[0], row[1], row[2], row[3], row[4], row[5], row[6], row[7], row[8], Base64.decode(row[9], Base64.NO_WRAP));
                            list_show_users.add(user);
                        } catch (Exception e) {
                            // If building the entry fails, for example when the Base64 cannot be
                            // decoded, the user is still added, but with an empty designation and
                            // an empty template.
                            user = new CountryRegister(row[0], row[1], row[2], row[3], row[4], row[5], "", row[7], row[8], new byte[0]);
                            list_show_users.add(user);
                        }
                    }
                }

                if (list_show_users.size() < 1) {
                    showToast("No users found. Please register user");
                } else {
                    // Refreshes id from today's attendance file, if that file exists, once at
                    // least one user is loaded.
                    ReadAttendanceList();
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts the data rows of today's file. With header extraction on, a file with a header and
     * five rows gives id 5. A missing file gives 0.
     */
    private void ReadAttendanceList() {
        list_count.clear();
        id = 0;
        File fileName = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folderName) + File.separator + sendDate + ".csv");

        if (!fileName.exists()) {
            id = 0;
        } else {
            parserSettings = new CsvParserSettings();
            parserSettings.getFormat().setLineSeparator("\n");
            parserSettings.selectFields("id");

            try {
                List<String[]> allRows = parseWithSettings(parserSettings, getString(R.string.folderName) + File.separator + sendDate + ".csv");

                for (String[] row : allRows) {
                    list_count.add(row[0]);
                }

                if (list_count.size() > 0) {
                    id = list_count.size();
                } else {
                    id = 0;
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The path is relative to the external storage root. Header extraction turns the first line
     * into column names, which selectFields needs, and RowListProcessor keeps every remaining row
     * in memory. The 8000-character column limit must fit the Base64 template column; a 400-byte
     * template, the size this class allocates, encodes to 536 characters.
     */
    private List<String[]> parseWithSettings(CsvParserSettings parserSettings, String path) throws FileNotFoundException {
        RowListProcessor csvList = new RowListProcessor();
        parserSettings.setProcessor(csvList);
        parserSettings.setHeaderExtractionEnabled(true);
        parserSettings.setMaxCharsPerColumn(8000);
        new CsvParser(parserSettings).parse(new FileReader(Environment.getExternalStorageDirectory() + File.separator + path));
        return csvList.getRows();
    }

    /**
     * Checks only the fine location permission; the USB reader permission is handled separately in
     * Init.
     */
    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If the system says a rationale is due, the request is made only after the user taps OK on an
     * indefinite snackbar; otherwise it is made at once. The answer arrives in
     * onRequestPermissionsResult under REQUEST_PERMISSIONS_REQUEST_CODE.
     */
    private void requestPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
            showSnackbar(R.string.permission_rationale,
                    android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(MarkAttendanceSecugen.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    });

        } else {
            Log.i(TAG, "Requesting permission");
            ActivityCompat.requestPermissions(MarkAttendanceSecugen.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }


    /**
     * An empty result array means the dialog was dismissed, and nothing more happens. A denial
     * offers a snackbar that leads to the app's details page in Settings. A grant needs no further
     * action here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showSnackbar(R.string.permission_denied_explanation,
                        R.string.settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The details page opens for the package named in this literal, so
                                // it must match the installed package name for the link to land on
                                // this app.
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
     * Binds the views and their listeners; lblMessage must be bound before the first
     * SetTextOnUIThread call, which posts to that label.
     */
    public void FindFormControls() {
        icon_youtube = findViewById(R.id.icon_youtube);
        icon_youtube.setOnClickListener(view -> {
                // Tries the app-specific URI first and falls back to the web URL when no activity
                // handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("vnd.youtube:" + "dnVs57VxrLk"));
                Intent chooser = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.youtube.com/watch?v=" + "dnVs57VxrLk"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    startActivity(chooser);
                }
        });

        lblMessage = findViewById(R.id.lblMessage);
        SetTextOnUIThread("Please Wait... Initializing device");

        imgFinger = findViewById(R.id.imgFinger);

        btnSyncCapture = findViewById(R.id.btnSyncCapture);
        // A scan is allowed only with automatic time on and a stored time that is not later than
        // now. Both values use zero-padded yyyy-MM-dd HH:mm:ss, so string order matches time
        // order: a stored value ending 10:00:05 against a current one ending 10:00:00 on the same
        // day compares above zero and is refused as a clock change. The first use just stores the
        // current time.
        btnSyncCapture.setOnClickListener(view -> {

            scannerAction = ScannerAction.Verify;

            if (Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1) {

                String currentDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());

                if (SessionManager.getDateTime() == null || SessionManager.getDateTime().contentEquals("")) {
                    SessionManager.setDateTime(currentDateTime);
                }

                Log.v("asdf", SessionManager.getDateTime().compareTo(currentDateTime) + "," + SessionManager.getDateTime() + "," + currentDateTime);

                if (SessionManager.getDateTime().compareTo(currentDateTime) <= 0) {

                    // More attendance rows than users: show the contact dialog instead of scanning
                    if (id > list_show_users.size() + 1) {
                        final Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.ad_layout_mark);

                        Button btnAd = dialog.findViewById(R.id.btnAd);
                        btnAd.setOnClickListener(view1 -> {
                                final Dialog dialog1 = new Dialog(context);
                                dialog1.setContentView(R.layout.dialog_contact);
                                dialog1.setCancelable(true);
                                dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog1.setTitle("Contact Us");
                                TextView txtNumber = dialog1.findViewById(R.id.txtNumber);
                                TextView txtEmail = dialog1.findViewById(R.id.txtEmail);

                                txtNumber.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        // Copies the number shown in the layout to the clipboard,
                                        // with surrounding whitespace trimmed.
                                        ClipData clip = ClipData.newPlainText("ContactNo", txtNumber.getText().toString().trim());
                                        clipboard.setPrimaryClip(clip);

                                        showToast("Number Copied");
                                    }
                                });
                                txtEmail.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                            // Setting the message/rfc822 type limits the chooser
                                            // to apps that handle mail.
                                            emailIntent.setType("message/rfc822");
                                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
                                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Reg :  BioScan Application");
                                            emailIntent.putExtra(Intent.EXTRA_TEXT, "Hey!!! I'm Interested to know more about BioScan - Complete Biometric Attendance Management System.\nMy Requirement and contact number is :-     ");
                                            try {
                                                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                                            } catch (android.content.ActivityNotFoundException ex) {
                                                Toast.makeText(MarkAttendanceSecugen.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception ex) {
                                        }
                                    }
                                });

                                dialog1.show();
                        });

                        dialog.setCancelable(true);
                        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        dialog.show();
                    } else {
                        // Saves the accepted press time, so a later press is checked against it.
                        SessionManager.setDateTime(currentDateTime);

                        // Disabling the button stops a second capture thread from starting while
                        // one runs; StartSyncCapture turns it back on at its end.
                        btnSyncCapture.setEnabled(false);

                        isfingerFound = false;

                        new Thread(this).start();
                    }
                } else {
                    showToast("Date and Time was changed in the phone");
                }
            } else {
                showToast("Please enable Automatic date & time in the Settings");
            }

        });
    }

    /**
     * Called by the SDK's auto-on notifier, possibly off the main thread; it posts an empty
     * message to fingerDetectedHandler.
     */
    @Override
    public void SGFingerPresentCallback() {
        fingerDetectedHandler.sendMessage(new Message());
    }


    /**
     * Built by the no-argument Handler constructor while the activity is created on the main
     * thread, so its messages are handled on that thread.
     */
    public Handler fingerDetectedHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Index into list_show_users of the last matched user; the success dialog reads it later on
     * the UI thread.
     */
    int matchedIndex = -1;

    /**
     * Runs on the worker thread. It grabs an 8-bit grayscale image of width times height bytes,
     * shows it, builds a template into a 400-byte buffer and, in Verify mode, tries each user in
     * turn. Views are only touched through runOnUiThread or post. GetImageEx returning 0 is taken
     * as a successful capture, and any other value as no device or no finger.
     */
    private void StartSyncCapture() {
        try {
            mLed = !mLed;
            re = sgfplib.SetLedOn(true);
            if (scannerAction.equals(ScannerAction.Capture)) {
                // One byte per pixel, so a 300 by 400 image needs 120000 bytes.
                byte[] imgbuffer = new byte[mImageWidth * mImageHeight];
                mRegisterTemplate = new byte[400];
                long result = sgfplib.GetImageEx(imgbuffer, timeout, 50);
                if (result == 0) {
                    Bitmap grayBitmap = this.toGrayscale(imgbuffer);
                    runOnUiThread(() -> imgFinger.setImageBitmap(grayBitmap));
                    SGFingerInfo fpInfo = new SGFingerInfo();
                    for (int z = 0; z < mRegisterTemplate.length; z++) {
                        mRegisterTemplate[z] = 0;
                    }
                    sgfplib.CreateTemplate(fpInfo, imgbuffer, mRegisterTemplate);
                    Enroll_Template = mRegisterTemplate;
                } else {
                    showToast("Please connect Secugen Hamster Pro 20 device and Capture Fingerprint");
                    SetTextOnUIThread("Please connect Secugen Hamster Pro 20 device and Capture Fingerprint");
                }
                runOnUiThread(() -> {
                    btnSyncCapture.setEnabled(true);
                    btnSyncCapture.setVisibility(View.VISIBLE);
                });
            } else if (scannerAction.equals(ScannerAction.Verify)) {
                Log.v("lebc aya", new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                byte[] imgbuffer = new byte[mImageWidth * mImageHeight];
                mRegisterTemplate = new byte[400];
                long result = sgfplib.GetImageEx(imgbuffer, timeout, 50);
                if (result == 0) {
                    mLed = !mLed;
                    // The LED is switched off on both the success and the failure path of the
                    // Verify branch.
                    re = sgfplib.SetLedOn(false);
                    Bitmap grayBitmap = this.toGrayscale(imgbuffer);
                    runOnUiThread(() -> imgFinger.setImageBitmap(grayBitmap));
                    SGFingerInfo fpInfo = new SGFingerInfo();
                    for (int z = 0; z < mRegisterTemplate.length; z++) {
                        mRegisterTemplate[z] = 0;
                    }
                    sgfplib.CreateTemplate(fpInfo, imgbuffer, mRegisterTemplate);
                    // Verify_Template and mRegisterTemplate point to the same array; the success
                    // dialog's OK button clears both fields.
                    Verify_Template = mRegisterTemplate;

                    if (list_show_users.size() > 0) {
                        for (int i = 0; i < list_show_users.size(); i++) {
                            // Compares the stored template first and the fresh one second; the
                            // break below ends the scan at the first match, so if several users
                            // share a matching template only the earliest in file order is
                            // recorded.
                            boolean matched = verify(list_show_users.get(i).getFingerPrintArray(), Verify_Template);
                            if (matched) {

                                String currentTime = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());

                                isfingerFound = true;

                                matchedIndex = i;

                                Log.v("lebc mila", new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));

                                SetTextOnUIThread("Finger matched : " + list_show_users.get(i).getName());

                                String name = list_show_users.get(i).getName() + " " + list_show_users.get(i).getSurname();
                                // Writes the CSV from this worker thread; the call also refreshes
                                // id.
                                writeToCsvAttendance(list_show_users.get(i).getId(), currentTime, name);

                                break;
                            } else {
                                // The failure message is set only after the last user has been
                                // tried without a match.
                                if (i == list_show_users.size() - 1) {
                                    isfingerFound = false;
                                    SetTextOnUIThread("Finger Not Matched");
                                    Log.v("lebc gaya", new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                                }
                            }
                        }
                    } else {
                        isfingerFound = false;
                        SetTextOnUIThread("No users found. Please register user");
                    }
                } else {

                    mLed = !mLed;
                    re = sgfplib.SetLedOn(false);

                    showToast("Please connect Secugen Hamster Pro 20 device and Capture Fingerprint");
                    SetTextOnUIThread("Please connect Secugen Hamster Pro 20 device and Capture Fingerprint");
                }
                // isfingerFound was reset by the button handler and set only on a match, so the
                // dialog shows only after a recorded scan.
                if (isfingerFound) {

                    runOnUiThread(() -> {
                        final Dialog dialog=new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView (R.layout.success_layout);

                        // A missing animation resource is logged and the dialog still opens
                        // without it.
                        try {
                            LinearLayout l = dialog.findViewById(R.id.llmain);
                            l.setVisibility(View.VISIBLE);
                            Animation anim = AnimationUtils.loadAnimation(context, R.anim.anim);
                            anim.setDuration(300);
                            l.setAnimation(anim);
                            l.animate();
                            anim.start();
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }

                        TextView textView = dialog.findViewById(R.id.txtRegistrationNo);
                        Button button=dialog.findViewById(R.id.btnok);

                        textView.setText(list_show_users.get(matchedIndex).getName() + " " + list_show_users.get(matchedIndex).getSurname());

                        PulseAnimation.create().with(textView).setDuration(600).setRepeatCount(Animation.INFINITE).setRepeatMode(Animation.REVERSE).start();

                        // The dialog cannot be cancelled, so this button is the only way to close
                        // it; it also resets the label, the templates and the finger image for the
                        // next scan.
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.cancel();
                                dialog.dismiss();

                                SetTextOnUIThread("");

                                Verify_Template = null;
                                mRegisterTemplate = null;

                                imgFinger.setImageResource(R.drawable.finger);
                            }
                        });

                        dialog.setCancelable(false);
                        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        dialog.show();
                    });
                }
            } else {
                showToast("Please connect Secugen Hamster Pro 20 device and Capture Fingerprint");
                SetTextOnUIThread("Please connect Secugen Hamster Pro 20 device and Capture Fingerprint");
            }
            runOnUiThread(() -> {
                btnSyncCapture.setEnabled(true);
                btnSyncCapture.setVisibility(View.VISIBLE);
            });
        } catch (Exception e) {
            showToast(e.toString());
        }
    }

    byte[] Enroll_Template, Verify_Template;
    long re;
    /**
     * MatchTemplate reports its result through a one-element array; if the SDK leaves it unset,
     * the array's default false means no match.
     */
    public boolean verify(byte[] FingerPrint, byte[] VerifyTemplate) {
        boolean[] matched = new boolean[1];
        // 5: normal security level
        sgfplib.MatchTemplate(FingerPrint, VerifyTemplate, 5L, matched);
        return matched[0];
    }

    /**
     * Expands each gray byte into four bytes, three color channels and alpha, to match the 4-byte
     * ARGB_8888 layout. A pixel of 0x80 becomes 80 80 80 FF. Since the three color bytes are
     * equal, their order in memory does not matter; only alpha must be the fourth byte. The input
     * must hold exactly width times height bytes so the copy fills the bitmap.
     */
    public Bitmap toGrayscale(byte[] mImageBuffer) {
        byte[] Bits = new byte[mImageBuffer.length * 4];
        for (int i = 0; i < mImageBuffer.length; i++) {
            Bits[i * 4] = Bits[i * 4 + 1] = Bits[i * 4 + 2] = mImageBuffer[i];
            Bits[i * 4 + 3] = -1;// 0xff, that's the alpha.
        }
        Bitmap bmpGrayScale = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
        bmpGrayScale.copyPixelsFromBuffer(ByteBuffer.wrap(Bits));

        return bmpGrayScale;
    }

    // =======================UI===================================

    byte[] mRegisterTemplate = new byte[400];

    private void SetLogOnUIThread(final String message) {
    }

    /**
     * Posts to the label's own queue, so worker threads can call it safely; a failure to post only
     * shows a toast.
     */
    private void SetTextOnUIThread(final String message) {
        try {
            lblMessage.post(
                    new Runnable() {
                        public void run() {
                            lblMessage.setText(message);
                        }
                    }
            );
        } catch (Exception ex) {
            showToast(ex.toString());
        }
    }

    /**
     * Safe to call from any thread because it goes through runOnUiThread; it uses the context
     * field, so it must not run before onCreate sets it.
     */
    public void showToast(final String toast) {
        try {
            runOnUiThread(() -> Toast.makeText(context, toast, Toast.LENGTH_SHORT).show());
        } catch (Exception e) {

        }
    }

    private void showSnackbar(final String mainTextString) {
        View container = findViewById(android.R.id.content);
        if (container != null) {
            Snackbar.make(container, mainTextString, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The snackbar stays until acted on, and its action runs the given listener.
     */
    private void showSnackbar(final int mainTextStringId,
                              final int actionStringId, View.OnClickListener listener) {
        Snackbar.make(findViewById(android.R.id.content), getString(mainTextStringId),
                Snackbar.LENGTH_INDEFINITE).setAction(getString(actionStringId), listener).show();
    }

    /**
     * Written and read on the capture thread; the button handler resets it before each scan.
     */
    Boolean isfingerFound = false;

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Closes the reader only if Init opened it and unregisters the receiver; unregistering throws
     * when the receiver was never registered, for example if pause comes before Init ran, so that
     * exception is ignored. onResume rebuilds everything afterwards.
     */
    @Override
    public void onPause() {
        try {
            if (bSecuGenDeviceOpened) {
                sgfplib.CloseDevice();
                bSecuGenDeviceOpened = false;
            }
            try {
                unregisterReceiver(mUsbReceiver);
            } catch (Exception e) {
            }
            imgFinger.setImageResource(R.drawable.finger);

            Enroll_Template = null;
            Verify_Template = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        // Runs on every start, so a denied location permission is asked for again each time the
        // screen becomes visible.
        if (!checkPermissions()) {
            requestPermissions();
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the start to Init chain on every resume, so the reader is set up again after each
        // pause.
        new start().execute();
    }

    /**
     * Runs on a background thread and creates every object Init needs: the permission
     * PendingIntent, the receiver filter, the JSGFPLib instance and the auto-on notifier. It also
     * resets the open, permission-requested and LED flags. Chaining Init from onPostExecute
     * guarantees these exist before Init uses them.
     */
    private class start extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            grayBuffer = new int[300 * 400];
            for (int i = 0; i < grayBuffer.length; ++i)
                grayBuffer[i] = Color.GRAY;
            grayBitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
            grayBitmap.setPixels(grayBuffer, 0, 300, 0, 0, 300, 400);

            int[] grayBuffer = new int[150 * 200];
            for (int i = 0; i < grayBuffer.length; ++i)
                grayBuffer[i] = Color.GRAY;
            Bitmap tmpBitmap = Bitmap.createBitmap(150, 200, Bitmap.Config.ARGB_8888);
            tmpBitmap.setPixels(grayBuffer, 0, 150, 0, 0, 150, 200);

            mMaxTemplateSize = new int[1];

            mPermissionIntent = PendingIntent.getBroadcast(MarkAttendanceSecugen.this, 0, new Intent(ACTION_USB_PERMISSION), 0);
            filter = new IntentFilter(ACTION_USB_PERMISSION);
            sgfplib = new JSGFPLib((UsbManager) getSystemService(Context.USB_SERVICE));

            bSecuGenDeviceOpened = false;
            usbPermissionRequested = false;
            mLed = false;


            autoOn = new SGAutoOnEventNotifier(sgfplib, MarkAttendanceSecugen.this);

            return null;
        }

        @Override
        protected void onPostExecute(String r) {
            imgFinger.setImageResource(R.drawable.finger);

            new Init().execute();
        }
    }

    /**
     * Registers the receiver, initialises the library and looks up the USB device in the
     * background, then opens it on the UI thread. Error dialogs are built here but shown through
     * runOnUiThread. When permission is only being requested in this pass, hasPermission stays
     * false, so onPostExecute leaves the device closed.
     */
    private class Init extends AsyncTask<String, Void, String> {
        boolean hasPermission;

        @Override
        protected String doInBackground(String... params) {

            MarkAttendanceSecugen.this.registerReceiver(mUsbReceiver, filter);

            // 255: auto-detect the device
            error = sgfplib.Init(255L);
            if (error != 0L) {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
                // 55: device not found
                if (error == 55L) {
                    dlgAlert.setMessage("The attached fingerprint device is not supported on Android");
                    SetTextOnUIThread("The attached fingerprint device is not supported on Android");
                } else {
                    dlgAlert.setMessage("Fingerprint device initialization failed!");
                    SetTextOnUIThread("Fingerprint device initialization failed!");
                }
                dlgAlert.setTitle("SecuGen Fingerprint SDK");
                dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                return;
                            }
                        }
                );
                dlgAlert.setCancelable(true);
                runOnUiThread(() -> {
                    dlgAlert.create().show();
                });
            } else {
                usbDevice = sgfplib.GetUsbDevice();
                if (usbDevice == null) {
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
                    dlgAlert.setMessage("SecuGen fingerprint sensor not found!");
                    SetTextOnUIThread("SecuGen fingerprint sensor not found!");
                    dlgAlert.setTitle("SecuGen Fingerprint SDK");
                    dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    return;
                                }
                            }
                    );
                    dlgAlert.setCancelable(false);
                    runOnUiThread(() -> {
                        dlgAlert.create().show();
                    });
                } else {
                    hasPermission = sgfplib.GetUsbManager().hasPermission(usbDevice);
                    if (!hasPermission) {
                        if (!usbPermissionRequested) {
                            usbPermissionRequested = true;
                            // requestPermission returns at once; the user's answer comes later
                            // through mUsbReceiver.
                            sgfplib.GetUsbManager().requestPermission(usbDevice, mPermissionIntent);
                        } else {
                            hasPermission = sgfplib.GetUsbManager().hasPermission(usbDevice);
                            while (!hasPermission) {
                                try {
                                    hasPermission = sgfplib.GetUsbManager().hasPermission(usbDevice);
                                } catch (Exception ex) {
                                }
                            }
                            showToast("Waited " + 0 + " milliseconds for USB permission");
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String r) {


            if (hasPermission) {
                // Opens the first device found by Init.
                error = sgfplib.OpenDevice(0);
                if (error == 0L) {
                    bSecuGenDeviceOpened = true;
                    SGDeviceInfoParam deviceInfo = new SGDeviceInfoParam();
                    error = sgfplib.GetDeviceInfo(deviceInfo);
                    mImageWidth = deviceInfo.imageWidth;
                    mImageHeight = deviceInfo.imageHeight;

                    mImageDPI = deviceInfo.imageDPI;

                    // 0x0300: ISO 19794 template format
                    sgfplib.SetTemplateFormat((short) 768);

                    sgfplib.GetMaxTemplateSize(mMaxTemplateSize);

                    showToast("done");

                    SetTextOnUIThread("Device Initialized");
                }
            }
        }
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void run() {
        StartSyncCapture();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
