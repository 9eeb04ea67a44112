/*
 * Shows one day's attendance as a table and emails a CSV report of it, reading from CSV files in a
 * folder on external storage. Choosing a date, at start or from the date picker, sets sendDate and
 * runs Dailyreport. In the background it loads designations from bioscan.csv and the day's punches
 * from the dated file into four index-aligned lists, then displayView builds the table on the UI
 * thread. The mail button runs a chain: storage permission, file existence, InternetCheck,
 * installed versus store version, then writeToCsv, then the email dialog and sendMail. The two
 * scroll views mirror each other through onScrollChanged and the static interceptScroll flag.
 */
package alrimex.com.bioscan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.opencsv.CSVWriter;
import com.univocity.parsers.common.processor.RowListProcessor;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import alrimex.com.bioscan.helper.GMailSender;
import alrimex.com.bioscan.helper.ObservableScrollView;
import alrimex.com.bioscan.helper.ScrollViewListener;

/**
 * Implements ScrollViewListener so that both ObservableScrollViews report their scroll changes to
 * this activity's onScrollChanged.
 */
public class ViewReport extends Activity implements ScrollViewListener {

    /**
     * Created once in onCreate and reused by every Dailyreport run, which shows it in onPreExecute
     * and dismisses it in onPostExecute.
     */
    ProgressDialog pd;
    TextView txtDatePicker;

    /**
     * The two scroll views hold the fixed id/name column and the time columns, and are kept at the
     * same scroll position.
     */
    private ObservableScrollView scrollView1 = null;
    private ObservableScrollView scrollView2 = null;

    /**
     * Set only in onCreate from today's Calendar, so month is zero-based as DatePickerDialog
     * expects. showDate's parameters shadow these fields, so picking a date never changes them.
     */
    int year, month, day;

    /**
     * listEmpCode, listEmpName, listIntime and listOutime are parallel: index i in each describes
     * the same employee. displayView and writeToCsv read all four by one shared index, so they
     * must always have equal length.
     */
    ArrayList<String> listEmpCode = new ArrayList<>();
    ArrayList<String> listEmpName = new ArrayList<>();

    ArrayList<String> listIntime = new ArrayList<>();
    ArrayList<String> listOutime = new ArrayList<>();

    /**
     * Saved and restored with the instance state, and reset to these defaults when a report load
     * fails.
     */
    String intime = "Intime";
    String outtime = "Outtime";

    /**
     * Keys are ids with hyphens removed. writeToCsv looks them up with listEmpCode values, so
     * designations only match ids written the same way in both files.
     */
    LinkedHashMap<String, String> hashMapIdDesignation = new LinkedHashMap<>(); //stores id and designation

    int screenHeight, screenWidth;
    /**
     * Static, so the flag is shared by every instance of this activity, not held per screen.
     */
    public static boolean interceptScroll = true;  // boolean flag to avoid infinite loop of scrolling

    CsvParserSettings parserSettings;

    /**
     * currentVersion is the installed versionName, and latestVersion is the text read from the
     * store page. A null latestVersion lets the report proceed.
     */
    String currentVersion, latestVersion;
    Dialog dialog;
    ImageView icon_grid;

    /**
     * Date as yyyy-MM-dd. It names both the attendance file "<sendDate>.csv" and the report
     * "AttendanceReport_<sendDate>.csv", so the format must match how those files are named.
     */
    String sendDate;

    Context context;

    ImageButton ib_mail;

    /**
     * Saves the loaded lists, the date and the designation map so onCreate can redraw the table
     * without starting another Dailyreport.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putStringArrayList("listEmpCode", listEmpCode);
        savedInstanceState.putStringArrayList("listEmpName", listEmpName);
        savedInstanceState.putStringArrayList("listIntime", listIntime);
        savedInstanceState.putStringArrayList("listOutime", listOutime);
        savedInstanceState.putString("sendDate", sendDate);
        savedInstanceState.putString("outtime", outtime);
        savedInstanceState.putString("intime", intime);
        savedInstanceState.putSerializable("hashMapIdDesignation", hashMapIdDesignation);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_report);
        context = ViewReport.this;
        pd = new ProgressDialog(ViewReport.this);

        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        scrollView1 = findViewById(R.id.scroll_view1);
        scrollView1.setScrollViewListener(ViewReport.this);

        scrollView2 = findViewById(R.id.scroll_view2);
        scrollView2.setScrollViewListener(ViewReport.this);

        // Pixel sizes used as percentage bases by the makeTableRow helpers and by displayView's
        // column widths.
        screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        screenWidth = this.getResources().getDisplayMetrics().widthPixels;

        txtDatePicker = findViewById(R.id.txtDatePicker);
        ib_mail = findViewById(R.id.ib_mail);
        icon_grid = findViewById(R.id.gridView);

        icon_grid.setOnClickListener((View v) -> startActivity(new Intent(ViewReport.this, SelectDateActivity.class)));

        // Only a fresh start reads the files. On recreation the four lists, the designations and
        // the labels come back from the bundle, and the table is redrawn without rereading.
        if (savedInstanceState == null) {
            // Locale.US keeps the digits ASCII so the string matches the file names on disk.
            sendDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            // The argument is ignored by doInBackground, which reads the sendDate field, so the
            // field must be set before execute.
            new Dailyreport().execute(sendDate);
            txtDatePicker.setText(sendDate);
        } else {
            listEmpCode = savedInstanceState.getStringArrayList("listEmpCode");
            listEmpName = savedInstanceState.getStringArrayList("listEmpName");
            listIntime = savedInstanceState.getStringArrayList("listIntime");
            listOutime = savedInstanceState.getStringArrayList("listOutime");
            sendDate = savedInstanceState.getString("sendDate");
            intime = savedInstanceState.getString("intime");
            outtime = savedInstanceState.getString("outtime");
            // Unchecked cast. It relies on onSaveInstanceState having stored a LinkedHashMap under
            // this key.
            hashMapIdDesignation = (LinkedHashMap<String, String>) savedInstanceState.getSerializable("hashMapIdDesignation");
            txtDatePicker.setText(sendDate);

            displayView();
        }

        // Each step of the mail chain only starts the next one, so a missing permission, missing
        // file or failed connect stops the chain with a toast or a permission prompt.
        ib_mail.setOnClickListener(v -> {
            if (checkIfAlreadyhavePermission()) {
                File folder = new File(Environment.getExternalStorageDirectory() +
                        File.separator + getString(R.string.folderName));
                // Checks the day's attendance file, not the report file. The report is only
                // written later by writeToCsv.
                File fnewfile = new File(folder + File.separator + sendDate + ".csv");

                if (!fnewfile.exists()) {
                    showToast("No Attendance marked for the selected date");
                } else {
                    // InternetCheck starts itself in its constructor, and the lambda runs on the
                    // UI thread with the connect result.
                    new InternetCheck(internet -> {
                        if (internet) {
                            getCurrentVersion();
                        } else showToast("Internet connection poor or unavailable");
                    });
                }
            } else {
                requestForSpecificPermission();
            }
        });
    }


    /**
     * Only write access is checked. The request below asks for four permissions, but only this one
     * gates the mail flow.
     */
    private boolean checkIfAlreadyhavePermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request code 1 is the only code onRequestPermissionsResult acts on.
     */
    private void requestForSpecificPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result, write storage, decides. A denial of any of the other
                // three permissions is ignored here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Repeats the click handler's file and connection checks so that granting the
                    // permission carries straight on with the mail flow.
                    if (!new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folderName)
                            + File.separator + sendDate + ".csv").exists()) {
                        showToast("No Attendance marked for the selected date");
                    } else new InternetCheck(internet -> {
                        if (internet) {
                            getCurrentVersion();
                        } else showToast("Internet connection poor or unavailable");
                    });

                } else {
                    showToast("Permission denied");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs inside Dailyreport.doInBackground, which is why its toast goes through showToast's
     * runOnUiThread. The map is cleared first so ids from an earlier load do not linger.
     */
    private void ReadUsersList() {
        hashMapIdDesignation.clear();

        File fnewfile = new File(Environment.getExternalStorageDirectory() +
                File.separator + getString(R.string.folderName) + File.separator + "bioscan.csv");
        if (!fnewfile.exists()) {
            showToast("No users found. Please register user");
        } else {
            //select Id and designation
            parserSettings = new CsvParserSettings();
            // The parser is told to use "\n" as the line separator.
            parserSettings.getFormat().setLineSeparator("\n");
            // Fields are picked by header name, so each row comes back as {id, designation}
            // whatever the file's column order.
            parserSettings.selectFields("id", "designation");

            List<String[]> rows = null;

            try {
                rows = parseWithSettings(parserSettings, getString(R.string.folderName) + File.separator + "bioscan.csv");

                for (String[] row : rows) {
                    try {
                        // Hyphens are stripped from the id, e.g. "A-12" is stored as "A12". If a
                        // row has no second value, the access throws and the id is stored with an
                        // empty designation instead.
                        hashMapIdDesignation.put(row[0].replace("-", ""), row[1]);
                    } catch (Exception e) {
                        hashMapIdDesignation.put(row[0].replace("-", ""), "");
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A missing file at parse time leaves no designations rather than a partial map.
                hashMapIdDesignation.clear();
            }

        }
    }

    /**
     * Overwrites the report for sendDate (append is false) with the current lists, then opens the
     * email dialog. sendMail is only started from that dialog's OK button.
     */
    private void writeToCsv() {
        try {
            File folder = new File(Environment.getExternalStorageDirectory() +
                    File.separator + getString(R.string.folderName));
            if (!folder.exists()) {
                // mkdir creates only the last folder level, and its result is not checked. A
                // failure surfaces as the IOException from FileWriter below.
                folder.mkdir();
            }
            String exportDir = folder + File.separator + "AttendanceReport_"
                    + sendDate + ".csv";
            FileWriter mFileWriter = new FileWriter(exportDir, false);
            CSVWriter writer = new CSVWriter(mFileWriter);
            String[] data = null;

            List<String[]> dataList = new ArrayList<>();
            // Report layout: a title row, an empty row, the column header, one row per employee,
            // an empty row, then a footer row.
            dataList.add((new String[]{"Attendance Report for " + sendDate}));
            dataList.add(new String[]{});
            dataList.add((new String[]{"Id", "Emp Name", "Designation", "InTime", "OutTime"}));
            for (int i = 0; i < listEmpCode.size(); i++) {
                // Designation is whatever the map holds for the id, or null when bioscan.csv has
                // no such id.
                data = new String[]{listEmpCode.get(i), listEmpName.get(i), hashMapIdDesignation.get(listEmpCode.get(i)), listIntime.get(i), listOutime.get(i)};
                dataList.add(data);
            }
            dataList.add(new String[]{});
            dataList.add(new String[]{"If you like our service, kindly contact us email: contact@vendor.example "});

            writer.writeAll(dataList);
            writer.close();

            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.dialog_email);
            dialog.setTitle("Email");

            final EditText input_email = dialog.findViewById(R.id.input_email);
            final EditText input_subject = dialog.findViewById(R.id.input_subject);
            final EditText input_body = dialog.findViewById(R.id.input_body);
            input_subject.setText("Attendance Report for " + sendDate);
            input_body.setText("Dear Sir,");


            Button email_ok = dialog.findViewById(R.id.email_ok);
            email_ok.setOnClickListener(v -> {
                dialog.dismiss();
                // An empty address just closes the dialog. The report file stays written, but no
                // mail is sent.
                if (!input_email.getText().toString().contentEquals("")) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    Date currentTime = new Date();

                    // These fields are shared with sendMail, which reads them on its background
                    // thread after execute.
                    emailId = input_email.getText().toString().trim();
                    subject = input_subject.getText().toString().trim();
                    // The device's current time is prefixed to the user's body text.
                    body = "Mobile time for verification : " + formatter.format(currentTime) + "\n\n"
                            + input_body.getText().toString().trim();

                    new sendMail().execute();
                }
            });
            dialog.show();

        } catch (IOException e) {
            e.printStackTrace();
            showToast(e.toString());
        }
    }


    /**
     * Entry points for the date picker, presumably bound from the layout since nothing here calls
     * them. Both use dialog id 999.
     */
    public void show(View v) {
        showDialog(999);
        setDate(v);
    }

    public void setDate(View view) {
        showDialog(999);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The id is not checked, so any showDialog id gets a date picker seeded with the fields
        // set in onCreate.
        return new DatePickerDialog(this, myDateListener, year, month, day);
    }

    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker picker, int selectedYear, int selectedMonth, int selectedDay) {
            // DatePicker months are zero-based, so picking March arrives as 2 and is passed on as
            // 3.
            showDate(selectedYear, selectedMonth + 1, selectedDay);
        }
    };

    private void showDate(int year, int month, int day) {
        String sMonth, sDay;
        // Zero-pads to two digits so the text matches the yyyy-MM-dd file names, e.g. month 3
        // becomes "03" while day 12 stays "12".
        if (String.valueOf(month).length() == 1) {
            sMonth = "0" + String.valueOf(month);
        } else sMonth = String.valueOf(month);

        if (String.valueOf(day).length() == 1) {
            sDay = "0" + String.valueOf(day);
        } else sDay = String.valueOf(day);

        txtDatePicker.setText(new StringBuilder().append(year).append("-").append(sMonth).append("-").append(sDay));
        // sendDate is read back from the TextView, so the date shown on screen and the file that
        // is read cannot differ.
        sendDate = txtDatePicker.getText().toString().trim();
        // No argument is passed. The task reads sendDate, which was set on the line above.
        new Dailyreport().execute();
    }


    /**
     * hashMapIdTime maps an id to every time recorded for it, joined by "_" in file order.
     * hashMapIdName maps an id to a name.
     */
    LinkedHashMap<String, String> hashMapIdTime = new LinkedHashMap<>();
    LinkedHashMap<String, String> hashMapIdName = new LinkedHashMap<>();

    ArrayList<String> listAll = new ArrayList<>();
    /**
     * distinctList and distinctNames receive the distinct ids and their names in first-appearance
     * order, copied from hashMapIdName.
     */
    ArrayList<String> distinctList = new ArrayList<>();
    ArrayList<String> listAllNames = new ArrayList<>();
    ArrayList<String> distinctNames = new ArrayList<>();

    /**
     * The filename is relative to the external storage root. Header extraction makes the first
     * line the header that selectFields matches against, so it is not returned as a data row.
     */
    private List<String[]> parseWithSettings(CsvParserSettings settings, String filename) throws FileNotFoundException {
        RowListProcessor rowProcessor = new RowListProcessor();
        settings.setProcessor(rowProcessor);
        settings.setHeaderExtractionEnabled(true);
        CsvParser parser = new CsvParser(settings);
        parser.parse(new FileReader(Environment.getExternalStorageDirectory() +
                File.separator + filename));

        // Returns all the rows collected by the RowListProcessor as a List of String[].
        return rowProcessor.getRows();

    }

    /**
     * Reports its outcome as the string "true" or "false", which Dailyreport.onPostExecute
     * compares. It appends to the four employee lists, which Dailyreport.onPreExecute has already
     * cleared.
     */
    private String ReadAttendanceSheet() {
        listAll.clear();
        listAllNames.clear();
        distinctList.clear();
        distinctNames.clear();
        hashMapIdTime.clear();
        hashMapIdName.clear();

        File fnewfile = new File(Environment.getExternalStorageDirectory() +
                File.separator + getString(R.string.folderName) + File.separator + sendDate + ".csv");

        if (!fnewfile.exists()) {
            showToast("No Records for the selected Date");
            return "false";
        } else {
            parserSettings = new CsvParserSettings();
            parserSettings.getFormat().setLineSeparator("\n");
            // Each returned row is {id, time, fullname} in that order.
            parserSettings.selectFields("id", "time", "fullname");

            List<String[]> rows = null;
            try {
                rows = parseWithSettings(parserSettings, getString(R.string.folderName) + File.separator + sendDate + ".csv");

                for (String[] row : rows) {
                    // A repeated id overwrites its name with the latest row's value but keeps the
                    // position of its first appearance, since re-inserting a key does not reorder
                    // a LinkedHashMap.
                    hashMapIdName.put(row[0].trim(), row[2].trim());
                    // Appends this row's time to the id's earlier ones, e.g. three rows for one id
                    // with 09:00, 13:00 and 18:00 give "09:00_13:00_18:00".
                    hashMapIdTime.put(row[0].trim(), getTimeBuilder(row[0], row[1]).trim());
                }

                if (hashMapIdName.size() > 0) {

                    //get all the keys into an array list
                    for (Map.Entry<String, String> entry : hashMapIdName.entrySet()) {
                        distinctList.add(entry.getKey());
                        distinctNames.add(entry.getValue());
                        Log.d("ssss", entry.getKey() + "-" + entry.getValue());
                    }

                    Log.d("aaaaa", String.valueOf(distinctList.size()));
                    Log.d("bbbbb", String.valueOf(distinctNames.size()));

                    // Both lists receive entries in the same order from the same entry set, which
                    // keeps listEmpCode and listEmpName aligned.
                    listEmpCode.addAll(distinctList);
                    listEmpName.addAll(distinctNames);

                    for (int i = 0; i < distinctList.size(); i++) {
                        // all recorded times of this id, joined by "_"
                        String[] outArr = hashMapIdTime.get(distinctList.get(i)).split("_");

                        // A single time is treated as the in time, with no out time, e.g. "09:00"
                        // gives in 09:00, out "-".
                        if (outArr.length == 1) {
                            if (outArr[0].contentEquals("-")) listIntime.add("-");
                            else listIntime.add(outArr[0]);
                            listOutime.add("-");
                        } else if (outArr.length == 2) {
                            if (outArr[0].contentEquals("-")) {
                                listIntime.add(outArr[1]);
                                listOutime.add("-");
                            } else {
                                listIntime.add(outArr[0]);
                                listOutime.add(outArr[1]);
                            }
                        } else {
                            // With three or more times, the in time is the first value that is not
                            // "-" among the first two, and the out time is the last one. For
                            // example, "09:00_13:00_18:00" gives in 09:00, out 18:00.
                            if (outArr[0].contentEquals("-")) listIntime.add(outArr[1]);
                            else listIntime.add(outArr[0]);

                            listOutime.add(outArr[outArr.length - 1]);
                        }
                    }
                    // Each distinct id added exactly one in and one out entry above, so all four
                    // lists end with the same length.
                    return "true";

                } else {
                    showToast("No Records for the selected Date");
                    return "false";
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return "false";
            }

        }
    }

    /**
     * Builds the joined time string by appending "_" plus the new time to what hashMapIdTime
     * already holds for the id. A missing entry or any exception starts the string with the new
     * time alone.
     */
    private String getTimeBuilder(String id, String currTime) {
        String hyphenTime = "";

        try {
            if (hashMapIdTime.get(id) == null) {
                hyphenTime = currTime;
            } else hyphenTime = hashMapIdTime.get(id) + "_" + currTime;
        } catch (Exception e) {
            hyphenTime = currTime;
        }
        return hyphenTime;
    }

    /**
     * Clears and rebuilds the three tables: the time header, the fixed id/name column and the
     * scrollable time rows. Row i of the fixed column and row i of the scrollable part show the
     * same employee, and both use a height of 10% of the screen, so they line up.
     */
    private void displayView() {

        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

        txtDatePicker.setText(sendDate);

        TextView txt_empId = findViewById(R.id.txt_empId);
        TextView txt_empName = findViewById(R.id.txt_empName);

        // Id and name columns take 10% and 30% of the screen width, with a fixed 150 px height.
        txt_empId.setWidth(screenWidth * 10 / 100);
        txt_empId.setHeight(150);
        txt_empId.setTextSize(15);
        txt_empId.setText("Id");

        txt_empName.setWidth(screenWidth * 30 / 100);
        txt_empName.setHeight(150);
        txt_empName.setText("Emp  Name");
        txt_empName.setTextSize(15);

        //header for Intime/Outtime

        TableRow tbrow0 = new TableRow(this);
        // The row was just created, so this removal has nothing to act on. Clearing tbHeader is
        // what keeps headers from repeating on reload.
        tbrow0.removeAllViews();
        TableLayout tbHeader = findViewById(R.id.table_header);
        tbHeader.removeAllViews();

        tbrow0.setLayoutParams(params);
        tbrow0.setGravity(Gravity.CENTER);
        tbrow0.setBackgroundColor(this.getResources().getColor(R.color.colorAccent));

        // Each header cell is 30% of the display width and 5% of the screen height.
        tbrow0.addView(makeTableRowWithTexth("IN_" + sendDate, 30, 5)); //width,height
        tbrow0.addView(makeTableRowWithTexth("OUT_" + sendDate, 30, 5));

        tbHeader.addView(tbrow0);

        TableLayout tbFixedColumn = findViewById(R.id.fixed_column);
        tbFixedColumn.removeAllViews();

        TableLayout tblayout = findViewById(R.id.scrollable_part);
        tblayout.removeAllViews();

        for (int i = 0; i < listEmpCode.size(); i++) {

            LinearLayout lin_horiz = new LinearLayout(this);
            lin_horiz.setOrientation(LinearLayout.HORIZONTAL);
            lin_horiz.setBackgroundColor(this.getResources().getColor(R.color.colorBackground));

            TextView idView = makeTableRowWithTextf("  " + listEmpCode.get(i), 10, 10);
            TextView nameView = makeTableRowWithTextf1((listEmpName.get(i)), 30, 10);
            // Lets a long name scroll inside its fixed-size cell instead of growing the row.
            nameView.setMovementMethod(new ScrollingMovementMethod());

            idView.setBackgroundColor(this.getResources().getColor(R.color.colorBackground));
            nameView.setBackgroundColor(this.getResources().getColor(R.color.colorBackground));

            // setBackground replaces the plain colour set just above with the bordered drawable.
            idView.setBackground(this.getResources().getDrawable(R.drawable.list_border));
            nameView.setBackground(this.getResources().getDrawable(R.drawable.list_border));

            lin_horiz.addView(idView); //fixed ID
            lin_horiz.addView(nameView); //fixed name
            tbFixedColumn.addView(lin_horiz);

            TableRow row = new TableRow(this);
            row.setLayoutParams(params);
            row.setGravity(Gravity.CENTER);
            row.setBackgroundColor(Color.WHITE);
            // The view id is the list index.
            row.setId(i);

            // "-" marks a missing time and is drawn in red, while real times are drawn in black.
            if (listIntime.get(i).contentEquals("-")) {
                row.addView(makeTableRowWithTextRed(listIntime.get(i), 30, 10));
            } else {
                row.addView(makeTableRowWithText(listIntime.get(i), 30, 10));
            }

            if (listOutime.get(i).contentEquals("-")) {
                row.addView(makeTableRowWithTextRed(listOutime.get(i), 30, 10));
            } else {
                row.addView(makeTableRowWithText(listOutime.get(i), 30, 10));
            }

            tblayout.addView(row);
        }
    }


    /**
     * Copies the scrolled view's position to the other one. The flag is false during the copy, so
     * the callback the other view triggers is ignored and the two views do not echo positions back
     * and forth.
     */
    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
        if (ViewReport.interceptScroll) {
            ViewReport.interceptScroll = false;
            if (scrollView == scrollView1) {
                scrollView2.onOverScrolled(x, y, true, true);
            } else if (scrollView == scrollView2) {
                scrollView1.onOverScrolled(x, y, true, true);
            }
            ViewReport.interceptScroll = true;
        }
    }

    /**
     * Each factory overwrites this field with a fresh TextView and returns it. Callers only use
     * the returned view.
     */
    private TextView recyclableTextView;

    /**
     * Width and height are percentages of the screen, e.g. 30, 10 on a 1080×1920 px screen give a
     * 324×192 px cell.
     */
    public TextView makeTableRowWithText(String text, int width, int height) {
        recyclableTextView = new TextView(this);
        recyclableTextView.setText(text);
        recyclableTextView.setTextColor(Color.BLACK);
        recyclableTextView.setTextSize(15);
        recyclableTextView.setGravity(Gravity.CENTER);
        recyclableTextView.setWidth(width * screenWidth / 100);
        recyclableTextView.setHeight(height * screenHeight / 100);
        recyclableTextView.setBackground(this.getResources().getDrawable(R.drawable.list_border));
        return recyclableTextView;
    }

    public TextView makeTableRowWithTextRed(String text, int width, int height) {
        recyclableTextView = new TextView(this);
        recyclableTextView.setText(text);
        recyclableTextView.setTextColor(Color.RED);
        recyclableTextView.setTextSize(15);
        recyclableTextView.setGravity(Gravity.CENTER);
        recyclableTextView.setWidth(width * screenWidth / 100);
        recyclableTextView.setHeight(height * screenHeight / 100);
        recyclableTextView.setBackground(this.getResources().getDrawable(R.drawable.list_border));
        return recyclableTextView;
    }

    /**
     * Header cell in bold white 12 sp without a border. Its width uses the display width read at
     * call time, not the stored screenWidth.
     */
    public TextView makeTableRowWithTexth(String text, int width, int height) {

        int displayWidth = this.getResources().getDisplayMetrics().widthPixels;
        recyclableTextView = new TextView(this);
        recyclableTextView.setText(text);

        recyclableTextView.setGravity(Gravity.CENTER);
        recyclableTextView.setTypeface(Typeface.DEFAULT_BOLD);
        recyclableTextView.setTextColor(this.getResources().getColor(R.color.colorWhite));
        recyclableTextView.setTextSize(12);
        recyclableTextView.setWidth((width * displayWidth / 100));
        recyclableTextView.setHeight(height * screenHeight / 100);
        return recyclableTextView;
    }

    /**
     * Plain 13 sp cell for the id column. The border is set by the caller.
     */
    public TextView makeTableRowWithTextf(String text, int width, int height) {
        recyclableTextView = new TextView(this);
        recyclableTextView.setText(text);
        recyclableTextView.setTextColor(Color.BLACK);
        recyclableTextView.setTextSize(13);
        recyclableTextView.setWidth(width * screenWidth / 100);
        recyclableTextView.setHeight(height * screenHeight / 100);
        return recyclableTextView;
    }

    /**
     * Same as makeTableRowWithTextf but bold, used for employee names.
     */
    public TextView makeTableRowWithTextf1(String text, int width, int height) {
        recyclableTextView = new TextView(this);
        recyclableTextView.setText(text);
        recyclableTextView.setTextColor(Color.BLACK);
        recyclableTextView.setTextSize(13);
        recyclableTextView.setTypeface(recyclableTextView.getTypeface(), Typeface.BOLD);
        recyclableTextView.setWidth(width * screenWidth / 100);
        recyclableTextView.setHeight(height * screenHeight / 100);
        return recyclableTextView;
    }

    /**
     * Posts the toast to the UI thread, so background code such as ReadAttendanceSheet can call
     * it.
     */
    public void showToast(final String message) {
        runOnUiThread(() -> Toast.makeText(ViewReport.this, message, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the installed versionName, then starts the store check, whose result decides between
     * the update dialog and writing the report.
     */
    private void getCurrentVersion() {
        PackageManager pm = this.getPackageManager();
        PackageInfo pInfo = null;

        try {
            pInfo = pm.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        currentVersion = pInfo.versionName;

        new GetLatestVersion().execute();
    }

    /**
     * The returned JSONObject is always empty. The useful result is the latestVersion field, which
     * onPostExecute reads.
     */
    private class GetLatestVersion extends AsyncTask<String, String, JSONObject> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                //It retrieves the latest version by scraping the content of current version from play store at runtime
                Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName()).get();
                // Takes the text of a fixed-position element of one class on the store page. Any
                // failure, including too few elements, leaves latestVersion unchanged.
                latestVersion = doc.getElementsByClass("htlgb").get(6).text();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return new JSONObject();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            //if current version is not the latest version
            if (latestVersion != null) {
                // Any text difference blocks the report with the update dialog, whichever version
                // is higher. When the versions match or no store version was read, the report is
                // written.
                if (!currentVersion.equalsIgnoreCase(latestVersion)) {
                    if (!isFinishing()) { // avoids showing a dialog on an activity that is no longer running
                        showUpdateDialog();
                    }
                } else {
                    writeToCsv();
                }
            } else {
                writeToCsv();
            }
            super.onPostExecute(jsonObject);
        }

    }

    /**
     * A non-cancelable dialog offering two choices: open the store page for this package, or close
     * every activity in the task with finishAffinity. Neither choice writes the report.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(ViewReport.this);
        alert.setTitle("A New Update is Available");
        alert.setCancelable(false);
        alert.setPositiveButton("Update", (dialogInterface, which) -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            } catch (Exception e) {
                // If opening the web address throws, the market: scheme is tried instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            }
            dialogInterface.dismiss();
        });

        alert.setNegativeButton("Exit", (dialogInterface, which) -> {
            finishAffinity();
        });
        alert.setCancelable(false);
        dialog = alert.show();
    }

    /**
     * Loads the attendance for sendDate. onPreExecute empties the lists, doInBackground fills
     * them, and onPostExecute draws the table on the UI thread.
     */
    private class Dailyreport extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Designations are read first. They are used only by writeToCsv, not by the table.
            ReadUsersList();
            return ReadAttendanceSheet();
        }

        @Override
        protected void onPostExecute(String status) {
            //Called on the UI thread after doInBackground(Object[]) has finished.
            if (status.contentEquals("true")) {
                displayView();
            } else if (status.contentEquals("false")) {
                // On failure the lists are cleared again, so the table redraws with headers and no
                // rows.
                listIntime.clear();
                listOutime.clear();
                listEmpName.clear();
                listEmpCode.clear();
                intime = "Intime";
                outtime = "Outtime";
                displayView();
            }
            pd.dismiss();
        }

        @Override
        protected void onPreExecute() { //setup that is required to be performed on the UI thread. not on a seperate thread used by AsynTask

            pd.setMessage("Generating report... Please wait");
            pd.show();

            // Clearing here, before the background append, stops a newly picked date from adding
            // rows onto the previous day's.
            listIntime.clear();
            listOutime.clear();
            listEmpName.clear();
            listEmpCode.clear();
        }
    }

    /**
     * Filled by the email dialog's OK handler just before sendMail starts.
     */
    String emailId = "", subject = "", body = "";

    /**
     * Sends the report through GMailSender using the subject, body and address from the dialog, a
     * string resource and the report file name. flag records whether the call threw.
     */
    public class sendMail extends AsyncTask<Void, Void, Void> {

        Boolean flag = false;

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                GMailSender sender = new GMailSender(getString(R.string.username));
                sender.sendMail(subject, body,
                        getString(R.string.subject),
                        emailId, "AttendanceReport_" + sendDate + ".csv");
                // Set only when sendMail returns without throwing, and read in onPostExecute to
                // pick the toast.
                flag = true;
            } catch (Exception e) {
                e.printStackTrace();
                flag = false;
                Log.e("SendMail", e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (flag) {
                showToast("Mail sent Successfully");
            } else {
                showToast("Please try Again");
            }
        }
    }

    /**
     * Probes connectivity in the background and hands the result to a Consumer on the UI thread.
     */
    static class InternetCheck extends AsyncTask<Void, Void, Boolean> {

        private Consumer mConsumer;

        public interface Consumer {
            void accept(Boolean internet);
        }
        InternetCheck(Consumer consumer) {
            mConsumer = consumer;
            // Starting inside the constructor means creating the object is enough. Because
            // AsyncTask.execute must run on the UI thread, it must be constructed there.
            execute();
        }
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                Socket sock = new Socket();
                // Only a TCP connect to port 53, with a 1500 ms timeout. No data is exchanged, and
                // a slow network reports false. Settings bioscan.check.host and .port (system
                // properties) name another address to dial.
                sock.connect(new InetSocketAddress(System.getProperty("bioscan.check.host", "8.8.8.8"),
                        Integer.getInteger("bioscan.check.port", 53)), 1500);
                sock.close();
                return true;
            } catch (IOException e) {
                // Any IOException, including a timeout, counts as no connection.
                return false;

            }
        }
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            mConsumer.accept(aBoolean);
        }
    }

}
