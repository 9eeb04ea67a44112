/*
 * Builds an attendance grid for every day between the StartDate and EndDate extras and lets the
 * user mail it as a CSV file. GenerateReport runs off the main thread: ReadUsersList loads the
 * users, getDates lists the days, and ReadAttendanceSheet fills one column of originalArray per
 * day from that day's sheet. displayView then draws a fixed id and name column beside a scrollable
 * grid, and onScrollChanged keeps the two scroll views in step. The mail button runs the
 * permission check, InternetCheck, getCurrentVersion and GetLatestVersion in turn. Only when no
 * differing store version is found does writeToCsv save the grid and open the email dialog that
 * starts sendMail.
 */
package alrimex.com.bioscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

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
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import alrimex.com.bioscan.helper.CountryUserData;
import alrimex.com.bioscan.helper.GMailSender;
import alrimex.com.bioscan.helper.ObservableScrollView;
import alrimex.com.bioscan.helper.ScrollViewListener;

public class ViewMonthlyReport extends Activity implements ScrollViewListener {

    /**
     * Both scroll views register this activity as their listener, and onScrollChanged copies each
     * one's position onto the other.
     */
    private ObservableScrollView scrollView1 = null;
    private ObservableScrollView scrollView2 = null;
    /**
     * Holds the view most recently built by any makeTableRowWith method; each call replaces it
     * with a new TextView.
     */
    private TextView recyclableTextView;
    int screenHeight, screenWidth;
    ProgressDialog pd;
    int year, month, day, count = 0;
    Context context;
    ImageButton ib_mail;
    /**
     * Days of the report as yyyy-MM-dd strings, start and end included; their order sets the
     * column order both on screen and in the CSV.
     */
    ArrayList<String> arrayListDates = new ArrayList<>();
    /**
     * Set from the email dialog just before sendMail starts, and read by its background task.
     */
    String emailId = "", subject = "", body = "";
    /**
     * One entry is appended per matched user per sheet, and ReadAttendanceSheet reads back only
     * the last one, so both lists are scratch space that is cleared at each sheet.
     */
    ArrayList<String> listIntime = new ArrayList<>();
    ArrayList<String> listOutime = new ArrayList<>();

    /**
     * Users from bioscan.csv in file order; index i here is row i of originalArray and of the CSV
     * body.
     */
    ArrayList<CountryUserData> listCountryUserData = new ArrayList<>();
    /**
     * For the sheet being read, each trimmed id maps to all its times joined by underscores in
     * file order, and to the last full name seen for it.
     */
    LinkedHashMap<String, String> hashMapIdTime = new LinkedHashMap<>();
    LinkedHashMap<String, String> hashMapIdName = new LinkedHashMap<>();

    /**
     * sendDate is start + "_to_" + end; it names the CSV file and also goes into the attachment
     * name passed to sendMail.
     */
    String date1, date2, sendDate;

    /**
     * Guard so that mirroring one scroll view onto the other does not start a second, mirrored
     * call back.
     */
    public static boolean interceptScroll = true;

    /**
     * Grid of users by dates. GenerateReport fills every cell with "-" before the sheets overwrite
     * the cells with "in :: out" or "- :: -".
     */
    String[][] originalArray;
    /**
     * currentVersion is the installed versionName and latestVersion is text taken from the store
     * page; GetLatestVersion compares them ignoring case.
     */
    String currentVersion, latestVersion;

    int which;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the two range extras, wires both scroll views and the mail button, and starts building
     * the report.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_monthly_report);
        context = ViewMonthlyReport.this;
        // One progress dialog is shared: GenerateReport shows it in onPreExecute and dismisses it
        // after the grid is drawn.
        pd = new ProgressDialog(ViewMonthlyReport.this);
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        scrollView1 = findViewById(R.id.scroll_view1);
        scrollView1.setScrollViewListener(this);
        scrollView2 = findViewById(R.id.scroll_view2);
        scrollView2.setScrollViewListener(this);
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        ib_mail = findViewById(R.id.ib_mail);

        // Both extras must be year-month-day joined by hyphens, because getDates splits them on
        // "-" and parses three integers from each.
        date1 = getIntent().getStringExtra("StartDate");
        date2 = getIntent().getStringExtra("EndDate");
        sendDate = date1 + "_to_" + date2;

        // Both branches start GenerateReport, so the report is rebuilt from the files on every
        // creation, including a recreation with saved state.
        if (savedInstanceState == null) {
            new GenerateReport().execute();
        } else {
            new GenerateReport().execute();
        }

        ib_mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage permission comes first because the chain ends in writeToCsv writing to
                // external storage; without it a request is made, and onRequestPermissionsResult
                // resumes the same chain.
                if (checkIfAlreadyhavePermission()) {
                    new InternetCheck(internet -> {
                        if (internet)
                            getCurrentVersion();
                        else
                            showToast("Internet connection poor or unavailable");
                    });
                } else requestForSpecificPermission();
            }
        });
    }

    /**
     * Saves the grid as Report_<sendDate>.csv in the app folder on external storage, replacing any
     * earlier file of that name, then opens the email dialog.
     */
    private void writeToCsv() {
        try {
            File folder = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folderName));
            // Only the last folder level is created; if that fails, the FileWriter below throws
            // and the catch shows the error as a toast.
            if (!folder.exists())
                folder.mkdir();
            String filename = folder + File.separator + "Report_" + sendDate + ".csv";
            FileWriter writer = new FileWriter(filename, false);
            CSVWriter csvWriter = new CSVWriter(writer);
            List<String[]> rowsTitle = new ArrayList<>();
            String title = "Attendance Report from " + sendDate;
            // Each data row holds three fixed columns plus one per date, so a seven-day range
            // gives ten columns.
            String[] Header = new String[3 + arrayListDates.size()];
            rowsTitle.add(new String[]{title});
            rowsTitle.add(new String[]{});

            Header[0] = "Id";
            Header[1] = "Name";
            Header[2] = "Designation";

            for (int i = 0; i < arrayListDates.size(); i++) {
                Header[i + 3] = arrayListDates.get(i);
            }

            rowsTitle.add(Header);

            // Row i of originalArray is copied after the three user columns, which relies on both
            // having been built from the same listCountryUserData order.
            for (int i = 0; i < listCountryUserData.size(); i++) {
                String[] rows = new String[3 + arrayListDates.size()];

                rows[0] = listCountryUserData.get(i).getId();
                rows[1] = listCountryUserData.get(i).getFullname();
                rows[2] = listCountryUserData.get(i).getDesignation();

                // Concatenating two array.
                System.arraycopy(originalArray[i], 0, rows, 3, (originalArray[i]).length);

                // Adding row in csv array.
                rowsTitle.add(rows);
            }
            rowsTitle.add(new String[]{});

            String footer = "If you like our service, kindly contact us email: support@mail.example ";
            rowsTitle.add(new String[]{footer});

            // File Writing
            csvWriter.writeAll(rowsTitle);
            // Closing flushes the writer, so the file is complete before the dialog can lead to
            // sending it.
            csvWriter.close();

            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.dialog_email);
            dialog.setTitle("Email");

            final EditText etEmail = dialog.findViewById(R.id.input_email);
            final EditText etSubject = dialog.findViewById(R.id.input_subject);
            final EditText etBody = dialog.findViewById(R.id.input_body);
            etSubject.setText("Attendance Report from " + sendDate);
            etBody.setText("Dear Sir,");
            Button emailOk = dialog.findViewById(R.id.email_ok);
            // if button is clicked, close the custom dialog and send the report
            emailOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // An empty address only closes the dialog and nothing is sent; otherwise the
                    // body is prefixed with the device's current time in yyyy-MM-dd HH:mm:ss.
                    if (!etEmail.getText().toString().contentEquals("")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                        Date resultDate = new Date();
                        String onlyDate = sdf.format(resultDate);
                        emailId = etEmail.getText().toString().trim();
                        subject = etSubject.getText().toString().trim();
                        body = "Mobile time for verification : " + onlyDate + "\n\n" + etBody.getText().toString().trim();
                        new sendMail().execute();
                    }
                }
            });
            dialog.show();
        } catch (IOException e) {
            // A write error ends the method before any dialog is shown, and the error appears as a
            // toast.
            e.printStackTrace();
            showToast(e.toString());
        }
    }

    CsvParserSettings parserSettings;

    /**
     * Reloads listCountryUserData from bioscan.csv and returns true when the file was parsed; a
     * missing file gives a toast and false, and the list stays empty.
     */
    private boolean ReadUsersList() {
        listCountryUserData.clear();
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folderName) + File.separator + "bioscan.csv");
        if (file.exists()) {
            parserSettings = new CsvParserSettings();
            parserSettings.getFormat().setLineSeparator("\n");
            // Columns are picked by header name, so their position in the file does not matter;
            // each row is then read as id, name, surname, designation.
            parserSettings.selectFields("id", "name", "surname", "designation");
            try {

                List<String[]> rowsU = parseWithSettings(parserSettings, getString(R.string.folderName) + File.separator + "bioscan.csv");
                for (String[] row : rowsU) {
                    // Rows whose id starts with "-" are skipped and never get a grid row.
                    if (!row[0].startsWith("-")) {
                        try {
                            listCountryUserData.add(new CountryUserData(row[0], row[1] + " " + row[2], row[3]));
                        } catch (Exception e) {
                            // If building the entry with the designation fails, the user is still
                            // kept, with an empty designation.
                            listCountryUserData.add(new CountryUserData(row[0], row[1] + " " + row[2], ""));
                        }
                    }
                }
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                listCountryUserData.clear();
            }
        } else {
            showToast("No users found. Please register user");
        }
        return false;
    }

    /**
     * Lists every day from dateString1 to dateString2 inclusive as yyyy-MM-dd, and a start after
     * the end gives an empty list. For example, the 30th of January to the 2nd of February yields
     * four entries, because Calendar.add rolls over into the next month.
     */
    private ArrayList<String> getDates(String dateString1, String dateString2) {
        Calendar cal1, cal2;
        ArrayList<String> dates = new ArrayList<>();
        cal1 = Calendar.getInstance();
        cal2 = Calendar.getInstance();
        String[] datePart1 = dateString1.split("-");
        String[] datePart2 = dateString2.split("-");
        int year1 = Integer.parseInt(datePart1[0]);
        // Calendar months start at zero, hence the minus one.
        int month1 = Integer.parseInt(datePart1[1]) - 1;
        int day1 = Integer.parseInt(datePart1[2]);
        int year2 = Integer.parseInt(datePart2[0]);
        int month2 = Integer.parseInt(datePart2[1]) - 1;
        int day2 = Integer.parseInt(datePart2[2]);
        cal1.set(year1, month1, day1);
        cal2.set(year2, month2, day2);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        while (!cal1.after(cal2)) {
            dates.add(formatter.format(cal1.getTime()));
            cal1.add(Calendar.DATE, 1);
        }
        return dates;
    }

    /**
     * Parses a file whose path is relative to the external storage root, treating the first line
     * as headers, and returns all data rows in memory; callers index each row in the order they
     * passed to selectFields.
     */
    private List<String[]> parseWithSettings(CsvParserSettings parserSettings, String csvFileName) throws FileNotFoundException {
        RowListProcessor rowProcessor = new RowListProcessor();
        parserSettings.setProcessor(rowProcessor);
        parserSettings.setHeaderExtractionEnabled(true);

        CsvParser parser = new CsvParser(parserSettings);
        parser.parse(new FileReader(Environment.getExternalStorageDirectory() + File.separator + csvFileName));

        return rowProcessor.getRows();
    }

    /**
     * Fills column dateIndex of originalArray from <date>.csv in the app folder. getTimeBuilder
     * first joins all times of each id, then each user's times are reduced to an in time and an
     * out time. Users absent from the sheet, a sheet with no rows, or a missing file all give "-
     * :: -".
     */
    private void ReadAttendanceSheet(int dateIndex, String date) {
        listIntime.clear();
        listOutime.clear();
        hashMapIdName.clear();
        hashMapIdTime.clear();
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folderName) + File.separator + date + ".csv");
        if (file.exists()) {
            parserSettings = new CsvParserSettings();
            parserSettings.getFormat().setLineSeparator("\n");
            // A sheet needs the headers id, time and fullname; each row is read in that order.
            parserSettings.selectFields("id", "time", "fullname");
            try {
                List<String[]> rows = parseWithSettings(parserSettings, getString(R.string.folderName) + File.separator + date + ".csv");
                for (String[] str : rows) {
                    hashMapIdName.put(str[0].trim(), str[2].trim());
                    // Joining must happen before the put, since getTimeBuilder reads the times
                    // already stored for this id; rows 09:00 then 18:00 for one id leave
                    // "09:00_18:00".
                    hashMapIdTime.put(str[0].trim(), getTimeBuilder(str[0], str[1]).trim());
                }

                if (hashMapIdName.size() > 0) {
                    for (int i = 0; i < listCountryUserData.size(); i++) {
                        // A user matches only when their id from bioscan.csv equals one of the
                        // trimmed ids of the sheet.
                        if (hashMapIdTime.get(listCountryUserData.get(i).getId()) != null) {
                            String[] checktime = hashMapIdTime.get(listCountryUserData.get(i).getId()).split("_");

                            // A single time becomes the in time, and the out time stays "-".
                            if (checktime.length == 1) {
                                if (checktime[0].contentEquals("-"))
                                    listIntime.add("-");
                                else
                                    listIntime.add(checktime[0]);
                                listOutime.add("-");
                            } else if (checktime.length == 2) {
                                if (checktime[0].contentEquals("-")) {
                                    listIntime.add(checktime[1]);
                                    listOutime.add("-");
                                } else {
                                    listIntime.add(checktime[0]);
                                    listOutime.add(checktime[1]);
                                }
                            } else {
                                if (checktime[0].contentEquals("-")) {
                                    listIntime.add(checktime[1]);
                                } else {
                                    listIntime.add(checktime[0]);
                                }
                                listOutime.add(checktime[checktime.length - 1]);
                            }
                            // Each cell reads "in :: out"; for example times 09:00, 12:30 and
                            // 18:00 in one sheet give "09:00 :: 18:00". The cell goes in row i and
                            // column dateIndex, so originalArray must already be sized users by dates,
                            // with row i matching listCountryUserData index i.
                            originalArray[i][dateIndex] = listIntime.get(listIntime.size() - 1) + " :: " + listOutime.get(listOutime.size() - 1);
                        } else
                            originalArray[i][dateIndex] = "- :: -";
                    }
                } else {
                    for (int i = 0; i < listCountryUserData.size(); i++) {
                        originalArray[i][dateIndex] = "- :: -";
                    }
                }
            } catch (FileNotFoundException e) {
                // A read error leaves this date's column at the "-" it was initialised with.
                e.printStackTrace();
                showToast("here " + e.toString());
            }
        } else {
            for (int i = 0; i < listCountryUserData.size(); i++) {
                originalArray[i][dateIndex] = "- :: -";
            }
            Log.d("continue", String.valueOf(listCountryUserData.size()));
        }
    }

    /**
     * Returns Time alone for the first entry of Id in this sheet; otherwise it returns the stored
     * times with "_" and Time appended.
     */
    private String getTimeBuilder(String Id, String Time) {
        try {
            if (hashMapIdTime.get(Id) == null)
                return Time;
            else
                return hashMapIdTime.get(Id) + "_" + Time;
        } catch (Exception e) {
            return Time;
        }
    }

    /**
     * Rebuilds the on-screen table: a coloured header row of dates, and for each user a fixed id
     * and name block beside a scrollable row of that user's cells in date order. Sizes are
     * percentages of the screen; each cell is 30% of the width and 10% of the height.
     */
    private void displayView() {
        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        TextView txt_empId = findViewById(R.id.txt_empId);
        TextView txt_name = findViewById(R.id.txt_empName);

        txt_empId.setWidth(10 * screenWidth / 100);
        txt_empId.setHeight(150);
        txt_empId.setTextSize(15);
        txt_empId.setText("Id");

        txt_name.setWidth(30 * screenWidth / 100);
        txt_name.setHeight(150);
        txt_name.setText("Name");
        txt_name.setTextSize(15);

        TableRow header = new TableRow(this);
        header.removeAllViews();
        TableLayout tbHeader = findViewById(R.id.table_header);
        // Each table is cleared first, so a second call replaces the grid instead of adding to it.
        tbHeader.removeAllViews();
        header.setLayoutParams(lp);
        header.setGravity(Gravity.CENTER);
        header.setBackgroundColor(getResources().getColor(R.color.colorAccent));

        for (int i = 0; i < arrayListDates.size(); i++) {
            header.addView(makeTableRowWithTexth(" " + arrayListDates.get(i), 30, 5));
        }
        tbHeader.addView(header);
        TableLayout fixedColumn = findViewById(R.id.fixed_column);
        fixedColumn.removeAllViews();
        TableLayout scrollablePart = findViewById(R.id.scrollable_part);
        scrollablePart.removeAllViews();
        for (int i = 0; i < listCountryUserData.size(); i++) {
            LinearLayout linear = new LinearLayout(ViewMonthlyReport.this);
            linear.setOrientation(LinearLayout.HORIZONTAL);
            linear.setBackgroundColor(getResources().getColor(R.color.colorBackground));
            TextView idView = makeTableRowWithTextf("  " + listCountryUserData.get(i).getId(), 10, 10);
            TextView nameView = makeTableRowWithTextf1(listCountryUserData.get(i).getFullname(), 30, 10);
            // Long names can be scrolled inside their view, which is 30% of the screen width.
            nameView.setMovementMethod(new ScrollingMovementMethod());
            idView.setBackgroundColor(getResources().getColor(R.color.colorBackground));
            nameView.setBackgroundColor(getResources().getColor(R.color.colorBackground));
            idView.setBackground(getResources().getDrawable(R.drawable.list_border));
            nameView.setBackground(getResources().getDrawable(R.drawable.list_border));
            linear.addView(idView);
            linear.addView(nameView);
            fixedColumn.addView(linear);

            TableRow row = new TableRow(this);
            row.setLayoutParams(lp);
            row.setGravity(Gravity.CENTER);
            row.setBackgroundColor(Color.WHITE);
            // Each scrollable row gets the user's index as its view id.
            row.setId(i);

            try {
                // Cells come straight from row i of originalArray, one per date; any exception
                // here leaves that row without cells.
                for (String cell : originalArray[i]) {
                    row.addView(makeTableRowWithText(cell, 30, 10));
                }
            } catch (Exception e) {
            }
            scrollablePart.addView(row);

        }
    }

    /**
     * Copies the new position of whichever scroll view moved onto the other through
     * onOverScrolled. The flag is cleared around that call, so the change it causes on the other
     * view is not mirrored back.
     */
    @Override
    public void onScrollChanged(ObservableScrollView scrollView,
                                int x, int y, int oldx, int oldy) {
        if (interceptScroll) {
            interceptScroll = false;
            if (scrollView == scrollView1) {
                scrollView2.onOverScrolled(x, y, true, true);
            } else if (scrollView == scrollView2) {
                scrollView1.onOverScrolled(x, y, true, true);
            }
            interceptScroll = true;
        }
    }


    /**
     * Creates a new bordered, centred black cell on each call; width and height are percentages of
     * the screen, so 30 on a screen 1080 pixels wide gives 324 pixels.
     */
    public TextView makeTableRowWithText(String text, int width, int height) {
        recyclableTextView = new TextView(ViewMonthlyReport.this);
        recyclableTextView.setText(text);
        recyclableTextView.setTextColor(Color.BLACK);
        recyclableTextView.setTextSize(15);
        recyclableTextView.setGravity(Gravity.CENTER);
        recyclableTextView.setWidth(width * screenWidth / 100);
        recyclableTextView.setHeight(height * screenHeight / 100);
        recyclableTextView.setBackground(getResources().getDrawable(R.drawable.list_border));
        return recyclableTextView;
    }

    /**
     * Same cell as makeTableRowWithText, but with red text.
     */
    public TextView makeTableRowWithTextRed(String text, int width, int height) {
        recyclableTextView = new TextView(ViewMonthlyReport.this);
        recyclableTextView.setText(text);
        recyclableTextView.setTextColor(Color.RED);
        recyclableTextView.setTextSize(15);
        recyclableTextView.setGravity(Gravity.CENTER);
        recyclableTextView.setWidth(width * screenWidth / 100);
        recyclableTextView.setHeight(height * screenHeight / 100);
        recyclableTextView.setBackground(getResources().getDrawable(R.drawable.list_border));

        return recyclableTextView;
    }


    /**
     * Header cell in bold white, sized from a width read again from the display metrics; it gets
     * no border drawable.
     */
    public TextView makeTableRowWithTexth(String text, int width, int height) {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        recyclableTextView = new TextView(ViewMonthlyReport.this);
        recyclableTextView.setText(text);
        recyclableTextView.setGravity(Gravity.CENTER);
        recyclableTextView.setTypeface(Typeface.DEFAULT_BOLD);
        recyclableTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        recyclableTextView.setTextSize(12);
        recyclableTextView.setWidth(width * screenWidth / 100);
        recyclableTextView.setHeight(height * screenHeight / 100);
        return recyclableTextView;
    }

    /**
     * Id cell of the fixed column: black 13 sp text with no gravity or border set here;
     * displayView adds the border.
     */
    public TextView makeTableRowWithTextf(String text, int width, int height) {
        recyclableTextView = new TextView(ViewMonthlyReport.this);
        recyclableTextView.setText(text);
        recyclableTextView.setTextColor(Color.BLACK);
        recyclableTextView.setTextSize(13);
        recyclableTextView.setWidth(width * screenWidth / 100);
        recyclableTextView.setHeight(height * screenHeight / 100);
        return recyclableTextView;
    }

    /**
     * Name cell, like makeTableRowWithTextf but with bold text.
     */
    public TextView makeTableRowWithTextf1(String text, int width, int height) {
        recyclableTextView = new TextView(ViewMonthlyReport.this);
        recyclableTextView.setText(text);
        recyclableTextView.setTextColor(Color.BLACK);
        recyclableTextView.setTextSize(13);
        recyclableTextView.setTypeface(recyclableTextView.getTypeface(), Typeface.BOLD);
        recyclableTextView.setWidth(width * screenWidth / 100);
        recyclableTextView.setHeight(height * screenHeight / 100);
        return recyclableTextView;
    }

    /**
     * Reads the files off the main thread, then draws the grid on the main thread; onPreExecute
     * shows pd and onPostExecute dismisses it.
     */
    private class GenerateReport extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            if (ReadUsersList()) {
                arrayListDates = getDates(date1, date2);

                // The grid is allocated only when users were read; otherwise arrayListDates keeps
                // its earlier value, which is empty on a first run, so no sheet is read.
                originalArray = new String[listCountryUserData.size()][arrayListDates.size()];
                for (int i = 0; i < originalArray.length; i++) {
                    for (int j = 0; j < originalArray[i].length; j++) {
                        originalArray[i][j] = "-";
                    }
                }
            }
            // Sheets are read one at a time because ReadAttendanceSheet reuses the shared maps and
            // lists and clears them when it starts.
            for (int i = 0; i < arrayListDates.size(); i++) {
                String date = arrayListDates.get(i);
                ReadAttendanceSheet(i, date);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            displayView();
            pd.dismiss();
        }

        @Override
        protected void onPreExecute() {
            pd.setMessage("Generating report... Please wait");
            pd.show();
        }
    }

    /**
     * Sends the mail on a background thread and reports the outcome with a toast; flag becomes
     * true only when GMailSender.sendMail returns without throwing.
     */
    public class sendMail extends AsyncTask<Void, Void, Void> {

        Boolean flag = false;

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                GMailSender sender = new GMailSender(ViewMonthlyReport.this.getString(R.string.username));
                sender.sendMail(subject, body, getString(R.string.subject), emailId, "Report_" + sendDate + ".csv");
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
     * True only when write access to external storage is already granted; the other permissions
     * requested below are not checked here.
     */
    private boolean checkIfAlreadyhavePermission() {
        int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestForSpecificPermission() {
        // onRequestPermissionsResult matches this request by its code, 1.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.ACCESS_WIFI_STATE}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                // Only the first result, the write-storage grant, decides whether the chain goes
                // on.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new InternetCheck(internet -> {
                        if (internet)
                            getCurrentVersion();
                        else
                            showToast("Internet connection poor or unavailable");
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
     * Posts the toast to the main thread, so background tasks such as GenerateReport can call it.
     */
    public void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ViewMonthlyReport.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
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
     * Reads the installed versionName, then starts GetLatestVersion, which chooses between the
     * update dialog and writeToCsv.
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
     * Fetches the app's store web page with Jsoup and takes the text of the element at index 6
     * among those with class htlgb as the latest version; any failure leaves latestVersion
     * unchanged.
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
                Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName()).get();
                latestVersion = doc.getElementsByClass("htlgb").get(6).text();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return new JSONObject();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // A failed fetch does not block the report: when there is no latest version, or it
            // matches, the CSV is written and the email dialog opens.
            if (latestVersion != null) {
                if (!currentVersion.equalsIgnoreCase(latestVersion)) {
                    // Don't show a dialog on an activity that is already finishing
                    if (!isFinishing()) {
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
     * Checks for a connection by opening a TCP socket off the main thread, then passes the result
     * to the Consumer on the main thread.
     */
    static class InternetCheck extends AsyncTask<Void, Void, Boolean> {

        private Consumer mConsumer;

        public interface Consumer {
            void accept(Boolean internet);
        }

        InternetCheck(Consumer consumer) {
            mConsumer = consumer;
            // The task starts from its constructor, so creating an InternetCheck is enough to run
            // it.
            execute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                Socket sock = new Socket();
                SocketAddress sockaddr = new InetSocketAddress(System.getProperty("bioscan.check.host", "8.8.8.8"),
                        Integer.getInteger("bioscan.check.port", 53));

                // A TCP connection to port 53 of the public DNS service (or the address of the
                // settings bioscan.check.host and .port), with a 1500 ms timeout, is taken as
                // internet access. Any IOException counts as offline.
                sock.connect(sockaddr, 1500);
                sock.close();

                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean internet) {
            mConsumer.accept(internet);
        }
    }

    Dialog dialog;

    /**
     * Shows a dialog that can't be cancelled. Update opens the store page and falls back to a
     * market: link if starting the first intent throws. Exit closes the task's activities with
     * finishAffinity. Neither choice writes the report.
     */
    private void showUpdateDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("A New Update is Available");
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                } catch (Exception anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                }
                dialog.dismiss();
            }
        });

        alertDialogBuilder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                finishAffinity();
            }
        });
        alertDialogBuilder.setCancelable(false);
        dialog = alertDialogBuilder.show();
    }

}
