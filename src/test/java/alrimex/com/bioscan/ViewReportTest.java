/*
 * Tests the daily attendance report against a users file and two day sheets, today's and
 * OTHER_DAY's, written in setUp. The static helpers read the table and header back as text, take
 * the mail button through to its dialog, send it, and take the CSV attachment from the last
 * message GreenMail received; ViewMonthlyReportTest reuses them. The tests cover the date picker
 * and recreation, the two columns scrolling together, the mailed CSV, and the refusals and
 * failures of the mail button.
 */
package alrimex.com.bioscan;

import static alrimex.com.bioscan.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

@RunWith(RobolectricTestRunner.class)
public class ViewReportTest {
    /**
     * A fixed past date with three stamps for Omar, used to check which stamps become in and out.
     */
    static final String OTHER_DAY = "2026-03-09";
    /**
     * Formatted the same way as the report's date field, so the two can be compared directly.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    private ServerSocket internet;
    private GreenMail mail;

    @Before
    public void setUp() throws Exception {
        write("bioscan.csv", HEADER + user("1", "Asha", "Rao", "Engineer", new byte[4])
                + user("2", "Omar", "Khan", "Accountant", new byte[4]));
        // Asha has one stamp today, which leaves her out time empty.
        write(today + ".csv", "id,time,fullname\n1,-,Asha Rao\n2,-,Omar Khan\n1,09:00:00,Asha Rao\n");
        // Omar's 08:00 and 17:30 become his in and out; the 12:00 stamp between them is not shown.
        write(OTHER_DAY + ".csv", "id,time,fullname\n1,-,Asha Rao\n2,-,Omar Khan\n"
                + "2,08:00:00,Omar Khan\n2,12:00:00,Omar Khan\n2,17:30:00,Omar Khan\n");
        internet = listener();
        mail = servers(internet);
    }

    @After
    public void tearDown() throws Exception {
        mail.stop();
        internet.close();
    }

    /** The table as the user sees it: one line a user, "id name | in | out". */
    static List<String> table(android.app.Activity activity) {
        // The names sit in one table and the times in another. Row i of each belongs to the same
        // user, so both are walked by the same index.
        TableLayout fixed = activity.findViewById(R.id.fixed_column), times = activity.findViewById(R.id.scrollable_part);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < fixed.getChildCount(); i++) {
            android.view.ViewGroup names = (android.view.ViewGroup) fixed.getChildAt(i);
            // The id cell is trimmed and the name cell is not, giving lines such as "1 Asha Rao"
            // followed by one " | " per time cell.
            StringBuilder line = new StringBuilder(((TextView) names.getChildAt(0)).getText().toString().trim()
                    + " " + ((TextView) names.getChildAt(1)).getText());
            TableRow row = (TableRow) times.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) line.append(" | ").append(((TextView) row.getChildAt(j)).getText());
            lines.add(line.toString());
        }
        return lines;
    }

    static String header(android.app.Activity activity) {
        // Only the first row of the header table is read. Its cells are joined by single spaces.
        TableRow row = (TableRow) ((TableLayout) activity.findViewById(R.id.table_header)).getChildAt(0);
        StringBuilder text = new StringBuilder();
        for (int j = 0; j < row.getChildCount(); j++) text.append(((TextView) row.getChildAt(j)).getText()).append(" ");
        return text.toString().trim();
    }

    /** Presses the mail button and lets the chain run up to the email dialog. */
    static Dialog mailButton(android.app.Activity activity) throws Exception {
        // settle() lets the work started by the click finish, so the latest dialog is the email
        // dialog and not an earlier one.
        activity.findViewById(R.id.ib_mail).performClick();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    static void send(Dialog dialog, String address) throws Exception {
        ((EditText) dialog.findViewById(R.id.input_email)).setText(address);
        // Sending also runs asynchronously; the settle() afterwards lets the toast and the mail
        // arrive before the caller asserts.
        dialog.findViewById(R.id.email_ok).performClick();
        settle();
    }

    static String attachment(GreenMail mail, String name) throws Exception {
        MimeMessage[] messages = mail.getReceivedMessages();
        // Takes the newest message, so after several sends only the last attachment is checked.
        MimeMessage message = messages[messages.length - 1];
        // Body part 1 of the multipart message is taken as the file. Its name is checked before
        // its text is read.
        BodyPart part = ((MimeMultipart) message.getContent()).getBodyPart(1);
        assertEquals(name, part.getFileName());
        try (InputStream in = part.getInputStream()) {
            // CRLF line ends are changed to LF so that expected strings can be written with \n.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "\n");
        }
    }

    @Test
    public void showsTodayThenAPickedDateAndKeepsItOnRecreation() throws Exception {
        ActivityController<ViewReport> controller = launch(ViewReport.class);
        ViewReport activity = controller.get();
        assertEquals(today, ((TextView) activity.findViewById(R.id.txtDatePicker)).getText().toString());
        // The header has one in and one out column, each named with the shown date.
        assertEquals("IN_" + today + " OUT_" + today, header(activity));
        assertEquals(List.of("1 Asha Rao | 09:00:00 | -", "2 Omar Khan | - | -"), table(activity));
        TableRow first = (TableRow) ((TableLayout) activity.findViewById(R.id.scrollable_part)).getChildAt(0);
        // Cell 1 of Asha's row is her missing out time, shown in red.
        assertEquals(Color.RED, ((TextView) first.getChildAt(1)).getCurrentTextColor());

        // Month 2 is March: the picker is zero-based, which gives OTHER_DAY.
        pick(activity.findViewById(R.id.txtDatePicker), 2026, 2, 9);
        assertEquals(OTHER_DAY, ((TextView) activity.findViewById(R.id.txtDatePicker)).getText().toString());
        assertEquals(List.of("1 Asha Rao | - | -", "2 Omar Khan | 08:00:00 | 17:30:00"), table(activity));

        // Recreating the activity must bring back the picked date and its table, not return to
        // today.
        controller.recreate();
        settle();
        activity = controller.get();
        assertEquals(OTHER_DAY, ((TextView) activity.findViewById(R.id.txtDatePicker)).getText().toString());
        assertEquals("IN_" + OTHER_DAY + " OUT_" + OTHER_DAY, header(activity));
        assertEquals(List.of("1 Asha Rao | - | -", "2 Omar Khan | 08:00:00 | 17:30:00"), table(activity));

        pick(activity.findViewById(R.id.txtDatePicker), 2026, 2, 10);
        // The 10th has no sheet, so a toast appears and the table is emptied.
        assertEquals("No Records for the selected Date", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), table(activity));
    }

    @Test
    public void theNameAndTimeColumnsScrollTogether() throws Exception {
        StringBuilder users = new StringBuilder(HEADER), sheet = new StringBuilder("id,time,fullname\n");
        // Twenty users make both columns longer than the screen, so they can scroll at all.
        for (int id = 1; id <= 20; id++) {
            users.append(user(String.valueOf(id), "User" + id, "Test", "Clerk", new byte[4]));
            sheet.append(id).append(",-,User").append(id).append(" Test\n");
        }
        write("bioscan.csv", users.toString());
        write(today + ".csv", sheet.toString());
        ViewReport activity = launch(ViewReport.class).get();
        ScrollView names = activity.findViewById(R.id.scroll_view1), times = activity.findViewById(R.id.scroll_view2);

        // Scrolling either view moves the other to the same offset, in both directions.
        times.scrollTo(0, 120);
        assertEquals(120, names.getScrollY());
        names.scrollTo(0, 40);
        assertEquals(40, times.getScrollY());
    }

    @Test
    public void mailsTheDaysReportAsCsv() throws Exception {
        // With the storage permission already granted, the button goes straight to the email
        // dialog.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<ViewReport> controller = launch(ViewReport.class);
        Dialog email = mailButton(controller.get());
        assertEquals("Attendance Report for " + today, ((EditText) email.findViewById(R.id.input_subject)).getText().toString());
        send(email, "boss@mail.example");

        assertEquals("Mail sent Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Attendance Report for " + today, mail.getReceivedMessages()[0].getSubject());
        // The daily CSV has a quoted title, column header, one row per user and a closing line.
        String csv = "\"Attendance Report for " + today + "\"\n\n"
                + "\"Id\",\"Emp Name\",\"Designation\",\"InTime\",\"OutTime\"\n"
                + "\"1\",\"Asha Rao\",\"Engineer\",\"09:00:00\",\"-\"\n"
                + "\"2\",\"Omar Khan\",\"Accountant\",\"-\",\"-\"\n\n"
                + "\"If you like our service, kindly contact us email: contact@vendor.example \"\n";
        assertEquals(csv, attachment(mail, "AttendanceReport_" + today + ".csv"));
        // The same CSV is also left as a file in the app folder.
        assertEquals(csv, new String(Files.readAllBytes(new File(folder(), "AttendanceReport_" + today + ".csv").toPath())));

        // After recreation the button still mails the same report for the date on screen.
        controller.recreate();
        settle();
        send(mailButton(controller.get()), "boss@mail.example");
        assertEquals(csv, attachment(mail, "AttendanceReport_" + today + ".csv"));
    }

    @Test
    public void mailButtonRulesAndFailures() throws Exception {
        ViewReport activity = launch(ViewReport.class).get();
        activity.findViewById(R.id.ib_mail).performClick();
        // Without the permission, the click only asks for storage access.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answers request code 1 with a denial, as the system would.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An empty address sends nothing.
        send(mailButton(activity), "");
        assertEquals(0, mail.getReceivedMessages().length);

        // The mail port points at a closed port, so sending fails and a retry is asked for.
        System.setProperty("bioscan.mail.port", closedPort());
        send(mailButton(activity), "boss@mail.example");
        assertEquals("Please try Again", ShadowToast.getTextOfLatestToast());

        // When the connection check fails on a closed port, only a toast appears. The assertSame
        // shows that no new dialog was opened.
        System.setProperty("bioscan.check.port", closedPort());
        Dialog last = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.ib_mail).performClick();
        settle();
        assertEquals("Internet connection poor or unavailable", ShadowToast.getTextOfLatestToast());
        assertSame(last, ShadowDialog.getLatestDialog());

        // A date with no attendance is refused at once, before the permission or connection steps.
        pick(activity.findViewById(R.id.txtDatePicker), 2026, 2, 10);
        activity.findViewById(R.id.ib_mail).performClick();
        assertEquals("No Attendance marked for the selected date", ShadowToast.getTextOfLatestToast());
    }
}
