/*
 * Lets the user pick a start date and an end date, both shown as yyyy-MM-dd and both set to today
 * at first. Tapping either label opens a date picker that rewrites only that label. The report
 * button passes the two label texts unchanged as the StartDate and EndDate extras of
 * ViewMonthlyReport. The labels are the only state, so the report gets exactly what they show.
 */
package alrimex.com.bioscan;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Picks the start and the end date of the date-range report (both today at first) and opens
 * ViewMonthlyReport with them as yyyy-MM-dd.
 */
public class SelectDateActivity extends AppCompatActivity {
    /**
     * Each label holds its date as text, and the report reads these texts as they stand.
     */
    TextView txtStartDate, txtEndDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_date);
        txtStartDate = findViewById(R.id.txtStartDate);
        txtEndDate = findViewById(R.id.txtEndDate);
        // Locale.US keeps the digits ASCII, so this text has the same form as the picker's output.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        txtStartDate.setText(today);
        txtEndDate.setText(today);
        txtStartDate.setOnClickListener(v -> pickDate(txtStartDate));
        txtEndDate.setOnClickListener(v -> pickDate(txtEndDate));

        Button btnShowReport = findViewById(R.id.btnShowReport);
        // The extras are read when the button is tapped, not in onCreate, so dates picked later
        // are the ones passed.
        btnShowReport.setOnClickListener(v -> startActivity(new Intent(this, ViewMonthlyReport.class)
                .putExtra("StartDate", txtStartDate.getText().toString())
                .putExtra("EndDate", txtEndDate.getText().toString())));
    }

    /**
     * The picker opens on today's date, not on the label's current date.
     */
    private void pickDate(TextView label) {
        Calendar c = Calendar.getInstance();
        // DatePickerDialog counts months from 0, hence month + 1; for example 2024, 2, 5 becomes
        // "2024-03-05" in the label.
        new DatePickerDialog(this, (picker, year, month, day) ->
                label.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }
}
