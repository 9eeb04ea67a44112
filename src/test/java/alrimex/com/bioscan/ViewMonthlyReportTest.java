/*
 * Drives the range report end to end: the daily report's grid icon starts the date selection, two
 * picked dates start ViewMonthlyReport, and the tests check its header, table and mailed CSV.
 * setUp writes a users file and two day sheets around a gap day, and starts the listener and the
 * GreenMail server that tearDown stops. Reading the table and header, using the mail dialog and
 * extracting the attachment are done by the helpers imported from ViewReportTest.
 */
package alrimex.com.bioscan;

import static alrimex.com.bioscan.Fixtures.*;
import static alrimex.com.bioscan.ViewReportTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewMonthlyReportTest {
    /**
     * The listener that servers() is given; it is closed after the mail server stops.
     */
    private ServerSocket internet;
    /**
     * Collects what the app mails, so tests can read the subject and attachment.
     */
    private GreenMail mail;

    @Before
    public void setUp() throws Exception {
        // Ravi's id is negative, and the expected table has no row for him, so such users are left
        // out of the report.
        write("bioscan.csv", HEADER + user("1", "Asha", "Rao", "Engineer", new byte[4])
                + user("2", "Omar", "Khan", "Accountant", new byte[4]) + user("-3", "Ravi", "Das", "Driver", new byte[4]));
        // Rows with time "-" list who is on the sheet; Asha's two stamps become her in and out for
        // the 9th. No sheet is written for the 10th.
        write("2026-03-09.csv", "id,time,fullname\n1,-,Asha Rao\n2,-,Omar Khan\n1,09:00:00,Asha Rao\n1,18:00:00,Asha Rao\n");
        write("2026-03-11.csv", "id,time,fullname\n1,-,Asha Rao\n2,-,Omar Khan\n2,10:00:00,Omar Khan\n");
        internet = listener();
        mail = servers(internet);
    }

    @After
    public void tearDown() throws Exception {
        mail.stop();
        internet.close();
    }

    /**
     * Asserts that the screen which was started is the expected one before building it. Otherwise
     * a wrong screen would fail later with a less clear error.
     */
    private static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** From the daily report's grid icon through the date selection to the range report. */
    private ViewMonthlyReport openRange() throws Exception {
        ViewReport report = launch(ViewReport.class).get();
        report.findViewById(R.id.gridView).performClick();
        SelectDateActivity select = next(report, SelectDateActivity.class);
        // The month is zero-based here: 2 is March, which gives the "2026-03-09" start date
        // asserted below.
        pick(select.findViewById(R.id.txtStartDate), 2026, 2, 9);
        pick(select.findViewById(R.id.txtEndDate), 2026, 2, 11);
        select.findViewById(R.id.btnShowReport).performClick();
        return next(select, ViewMonthlyReport.class);
    }

    @Test
    public void showsEveryUserByEveryDateOfTheRange() throws Exception {
        ViewMonthlyReport activity = openRange();
        assertEquals("2026-03-09", activity.getIntent().getStringExtra("StartDate"));
        assertEquals("2026-03-11", activity.getIntent().getStringExtra("EndDate"));
        // The 10th has no sheet but still gets a column, so the header covers every day of the
        // range.
        assertEquals("2026-03-09  2026-03-10  2026-03-11", header(activity));
        // A single stamp fills only the in side, so Omar's lone 10:00:00 on the 11th gives
        // "10:00:00 :: -".
        assertEquals(List.of("1 Asha Rao | 09:00:00 :: 18:00:00 | - :: - | - :: -",
                "2 Omar Khan | - :: - | - :: - | 10:00:00 :: -"), table(activity));
    }

    @Test
    public void mailsTheRangeReportAsCsv() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ViewMonthlyReport activity = openRange();
        // An empty address sends nothing; the assert right after shows that no message reached the
        // server.
        send(mailButton(activity), "");
        assertEquals(0, mail.getReceivedMessages().length);

        // Pressing the button again opens a new dialog, whose subject is already filled with the
        // range.
        Dialog email = mailButton(activity);
        assertEquals("Attendance Report from 2026-03-09_to_2026-03-11",
                ((EditText) email.findViewById(R.id.input_subject)).getText().toString());
        send(email, "boss@mail.example");
        assertEquals("Mail sent Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Attendance Report from 2026-03-09_to_2026-03-11", mail.getReceivedMessages()[0].getSubject());
        // The attachment has a quoted title, the column header, one row per listed user with a
        // column for each date, and a closing line.
        assertEquals("\"Attendance Report from 2026-03-09_to_2026-03-11\"\n\n"
                + "\"Id\",\"Name\",\"Designation\",\"2026-03-09\",\"2026-03-10\",\"2026-03-11\"\n"
                + "\"1\",\"Asha Rao\",\"Engineer\",\"09:00:00 :: 18:00:00\",\"- :: -\",\"- :: -\"\n"
                + "\"2\",\"Omar Khan\",\"Accountant\",\"- :: -\",\"- :: -\",\"10:00:00 :: -\"\n\n"
                + "\"If you like our service, kindly contact us email: support@mail.example \"\n",
                attachment(mail, "Report_2026-03-09_to_2026-03-11.csv"));
    }
}
