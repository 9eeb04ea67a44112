/*
 * Tests the user list against a users file of three users, one of them with a negative id. They
 * cover listing and filtering, editing through a dialog, deleting after confirmation, required
 * fields and the no-users case. After each change, users() reads the file back line by line and
 * compares it with the rows built in setUp. Filtering finishes off the main thread, so filter()
 * polls the adapter while idling the main looper.
 */
package alrimex.com.bioscan;

import static alrimex.com.bioscan.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewUsersTest {
    /**
     * The header as it reads after the app rewrites the file: the trailing line end trimmed and
     * every field in quotes.
     */
    static final String QUOTED_HEADER = "\"" + HEADER.trim().replace(",", "\",\"") + "\"";
    private String asha, omar, ravi;

    @Before
    public void setUp() throws Exception {
        // Each of the three fingers gives a distinct template, and each row is kept so that file
        // lines can be compared with it after a save.
        asha = user("1", "Asha", "Rao", "Engineer", secugenTemplate(secugenFinger(1)));
        omar = user("2", "Omar", "Khan", "Accountant", secugenTemplate(secugenFinger(2)));
        // Ravi's id is negative, and the tests expect him to be neither listed nor found by the
        // filter.
        ravi = user("-3", "Ravi", "Das", "Driver", secugenTemplate(secugenFinger(3)));
        write("bioscan.csv", HEADER + asha + omar + ravi);
    }

    private static ListView list(ViewUsers activity) {
        return activity.findViewById(R.id.lvUsers);
    }

    private static View row(ViewUsers activity, int position) {
        ListView list = list(activity);
        // A null convertView makes the adapter build a fresh row for that position.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Filtering runs on a thread of its own: waits until the list holds that many users. */
    private static void filter(ViewUsers activity, String text, int count) {
        ((EditText) activity.findViewById(R.id.edtFilterUser)).setText(text);
        // Polls for up to about two seconds, idling the main looper each time so that the
        // published filter result reaches the adapter.
        for (int i = 0; i < 200 && list(activity).getAdapter().getCount() != count; i++) {
            SystemClock.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, list(activity).getAdapter().getCount());
    }

    private static List<String> users() throws Exception {
        return Files.readAllLines(new File(folder(), "bioscan.csv").toPath());
    }

    @Test
    public void listsLiveUsersAndFiltersThem() throws Exception {
        ViewUsers activity = launch(ViewUsers.class).get();
        // Only two of the three users are listed; Ravi, with his negative id, is left out.
        assertEquals(2, list(activity).getAdapter().getCount());
        View first = row(activity, 0);
        assertEquals("Asha Rao", text(first, R.id.nameSurname));
        assertEquals("12 Main St", text(first, R.id.address));
        assertEquals("asha@mail.example", text(first, R.id.email));
        assertEquals("Engineer", text(first, R.id.designation));
        assertEquals("55501001", text(first, R.id.mobile));
        assertEquals("Male", text(first, R.id.gender));
        assertEquals("01/02/1990", text(first, R.id.dob));

        // "aCCount" matches Omar's designation "Accountant", so the filter ignores case and
        // searches the designation.
        filter(activity, "aCCount", 1);
        assertEquals("Omar Khan", text(row(activity, 0), R.id.nameSurname));
        // Even an exact name does not bring back the user with a negative id.
        filter(activity, "Ravi", 0);
        // Clearing the text shows both users again.
        filter(activity, "", 2);
    }

    @Test
    public void editsAUserFoundThroughTheFilter() throws Exception {
        ViewUsers activity = launch(ViewUsers.class).get();
        filter(activity, "khan", 1);
        row(activity, 0).findViewById(R.id.editIcon).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Omar", text(edit.getWindow().getDecorView(), R.id.name));
        assertEquals("Accountant", text(edit.getWindow().getDecorView(), R.id.designation));
        ((EditText) edit.findViewById(R.id.designation)).setText("Manager");

        edit.findViewById(R.id.gender).performClick();
        // Item 1 of the gender choices is Female.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Female", text(edit.getWindow().getDecorView(), R.id.gender));
        // The zero-based month 4 is shown as 05, day first: "07/05/1991".
        pick(edit.findViewById(R.id.dob), 1991, 4, 7);
        assertEquals("07/05/1991", text(edit.getWindow().getDecorView(), R.id.dob));

        edit.findViewById(R.id.btnSaveChanges).performClick();
        settle();
        assertTrue(ShadowToast.showedToast("User Updated Successfully"));
        // Only Omar's line changes: designation, date of birth and gender in their places, with
        // the other lines untouched.
        assertEquals(List.of(QUOTED_HEADER, asha.trim(),
                omar.trim().replace("\"Accountant\",\"01/02/1990\",\"Male\"", "\"Manager\",\"07/05/1991\",\"Female\""),
                ravi.trim()), users());
        // After saving, the list shows both users again, Omar second and with his new designation.
        assertEquals("Manager", text(row(activity, 1), R.id.designation));
    }

    @Test
    public void deletesAUserAfterConfirmation() throws Exception {
        ViewUsers activity = launch(ViewUsers.class).get();
        row(activity, 0).findViewById(R.id.deleteIcon).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you wish to Delete Asha Rao ?", shadowOf(confirm).getMessage().toString());
        // The negative button cancels, and Asha's line stays as it was.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(asha.trim(), users().get(1));

        row(activity, 0).findViewById(R.id.deleteIcon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(ShadowToast.showedToast("User Deleted Successfully"));
        // Deleting keeps the line but puts a "-" before the id, which removes Asha from the list.
        assertEquals(List.of(QUOTED_HEADER, "\"-" + asha.trim().substring(1), omar.trim(), ravi.trim()), users());
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("Omar Khan", text(row(activity, 0), R.id.nameSurname));
    }

    @Test
    public void aUserRowWithoutAFingerprintIsListedAndKept() throws Exception {
        // An empty template stands for a user with no fingerprint.
        String lina = user("4", "Lina", "Ito", "Clerk", new byte[0]);
        write("bioscan.csv", HEADER + asha + lina);
        ViewUsers activity = launch(ViewUsers.class).get();
        assertEquals("Lina Ito", text(row(activity, 1), R.id.nameSurname));

        row(activity, 0).findViewById(R.id.deleteIcon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Deleting another user rewrites the file, and Lina's line comes through unchanged.
        assertEquals(lina.trim(), users().get(2));
    }

    @Test
    public void everyFieldOfTheEditIsRequired() throws Exception {
        ViewUsers activity = launch(ViewUsers.class).get();
        row(activity, 0).findViewById(R.id.editIcon).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        int[] fields = {R.id.name, R.id.surname, R.id.address, R.id.mobile, R.id.email, R.id.designation, R.id.gender, R.id.dob};
        String[] messages = {"Please enter Name", "Please enter Surname", "Please enter Address", "Please enter Mobile No",
                "Please enter Email", "Please enter Designation", "Please select Gender", "Please select DOB"};
        for (int i = 0; i < fields.length; i++) {
            TextView field = edit.findViewById(fields[i]);
            CharSequence value = field.getText();
            // A single space counts as empty. Each field is blanked alone, in the order the save
            // checks them, so each message is the first one the save finds.
            field.setText(" ");
            edit.findViewById(R.id.btnSaveChanges).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
            // Restoring the value keeps the next round to one blank field.
            field.setText(value);
        }
        // None of the rejected saves touched the file.
        assertEquals(asha.trim(), users().get(1));
    }

    @Test
    public void noLiveUsersSaysSo() throws Exception {
        // A file whose only user has a negative id counts as having no users.
        write("bioscan.csv", HEADER + ravi);
        launch(ViewUsers.class).get();
        assertTrue(ShadowToast.showedToast("No users found. Please register user"));
        // A missing file gives the same toast. The reset makes sure that the second check sees
        // only the new toast.
        new File(folder(), "bioscan.csv").delete();
        ShadowToast.reset();
        launch(ViewUsers.class).get();
        assertTrue(ShadowToast.showedToast("No users found. Please register user"));
    }
}
