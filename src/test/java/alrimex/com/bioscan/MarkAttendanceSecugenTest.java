/*
 * Robolectric tests of the SecuGen attendance screen. setUp clears any finger left on the reader
 * and writes two users whose templates come from seeded images. A test attaches a SecuGen device,
 * launches the screen and scans a finger. It then checks the label, today's sheet, dialogs,
 * toasts, the clipboard and started intents. Capture runs off the main thread, so scans wait until
 * the capture button is enabled again before checking anything.
 */
package alrimex.com.bioscan;

import static alrimex.com.bioscan.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import SecuGen.FDxSDKPro.JSGFPLib;
import alrimex.com.bioscan.session.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class MarkAttendanceSecugenTest {
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());

    @Before
    public void setUp() throws Exception {
        // The presented finger lives in the reader library between scans, so each test starts with
        // no finger.
        JSGFPLib.presentFinger(null);
        write("bioscan.csv", HEADER + user("1", "Asha", "Rao", "Engineer", secugenTemplate(secugenFinger(1)))
                + user("2", "Omar", "Khan", "Accountant", secugenTemplate(secugenFinger(2))));
    }

    private String label(MarkAttendanceSecugen activity) {
        return ((TextView) activity.findViewById(R.id.lblMessage)).getText().toString();
    }

    private List<String> sheet() throws Exception {
        return Files.readAllLines(new File(folder(), today + ".csv").toPath());
    }

    /** Puts the finger on the reader, taps capture and waits until the button is back. */
    private void scan(MarkAttendanceSecugen activity, byte[] finger) throws Exception {
        JSGFPLib.presentFinger(finger);
        View button = activity.findViewById(R.id.btnSyncCapture);
        button.performClick();
        awaitCapture(button);
    }

    /**
     * The capture thread re-enables the button when it ends. Polling waits up to 1500 × 10 ms = 15
     * s and runs main-looper posts on each round; settle then drains the background tasks.
     */
    private static void awaitCapture(View button) throws Exception {
        for (int i = 0; i < 1500 && !button.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
    }

    @Test
    public void marksTheMatchedUserInTodaysSheet() throws Exception {
        attach(SECUGEN_VENDOR);
        MarkAttendanceSecugen activity = launch(MarkAttendanceSecugen.class).get();
        assertEquals("Device Initialized", label(activity));
        // Launch creates today's sheet with the header and one row per user, each with "-" as its
        // time.
        assertEquals(List.of("\"id\",\"time\",\"fullname\"", "\"1\",\"-\",\"Asha Rao\"", "\"2\",\"-\",\"Omar Khan\""), sheet());

        scan(activity, secugenFinger(2));

        List<String> rows = sheet();
        assertEquals(4, rows.size());
        assertTrue(rows.get(3), rows.get(3).matches("\"2\",\"\\d\\d:\\d\\d:\\d\\d\",\"Omar Khan\""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Omar Khan", ((TextView) dialog.findViewById(R.id.txtRegistrationNo)).getText().toString());
        dialog.findViewById(R.id.btnok).performClick();
        settle();
        assertFalse(dialog.isShowing());
        // After OK, the finger image goes back to the placeholder drawable.
        assertEquals(R.drawable.finger, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.imgFinger)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theScreenAnswersWhileTheCaptureWaitsForAFinger() throws Exception {
        attach(SECUGEN_VENDOR);
        MarkAttendanceSecugen activity = launch(MarkAttendanceSecugen.class).get();
        View button = activity.findViewById(R.id.btnSyncCapture);
        button.performClick();
        // Right after the tap, with no finger yet, the button is disabled and the label still
        // shows the start message, so the main thread is not blocked.
        assertFalse(button.isEnabled());
        assertEquals("Device Initialized", label(activity));

        JSGFPLib.presentFinger(secugenFinger(1));
        awaitCapture(button);
        // The label names only the first name. The new mark makes the sheet four rows.
        assertEquals("Finger matched : Asha", label(activity));
        assertEquals(4, sheet().size());
    }

    @Test
    public void aUserRowWithoutAFingerprintLeavesTheOthersMarking() throws Exception {
        write("bioscan.csv", HEADER + user("1", "Asha", "Rao", "Engineer", secugenTemplate(secugenFinger(1)))
                + user("4", "Lina", "Ito", "Clerk", new byte[0]));
        attach(SECUGEN_VENDOR);
        MarkAttendanceSecugen activity = launch(MarkAttendanceSecugen.class).get();
        // A user with an empty template still gets an unmarked row, the third line after the
        // header and the first user.
        assertEquals("\"4\",\"-\",\"Lina Ito\"", sheet().get(2));

        scan(activity, secugenFinger(1));
        assertEquals("Finger matched : Asha", label(activity));
        assertEquals(4, sheet().size());
    }

    @Test
    public void unknownFingerNoFingerAndNoUsersMarkNothing() throws Exception {
        attach(SECUGEN_VENDOR);
        MarkAttendanceSecugen activity = launch(MarkAttendanceSecugen.class).get();
        // An unenrolled finger, seed 3, changes only the label.
        scan(activity, secugenFinger(3));
        assertEquals("Finger Not Matched", label(activity));
        assertEquals(3, sheet().size());

        // Without a finger the capture yields nothing, and the label asks for the device; no row
        // is added.
        scan(activity, null);
        assertEquals("Please connect Secugen Hamster Pro 20 device and Capture Fingerprint", label(activity));
        assertEquals(3, sheet().size());

        // With the users file gone, a fresh launch shows a toast, and a later scan repeats the
        // message in the label.
        new File(folder(), "bioscan.csv").delete();
        activity = launch(MarkAttendanceSecugen.class).get();
        assertTrue(ShadowToast.showedToast("No users found. Please register user"));
        scan(activity, secugenFinger(1));
        assertEquals("No users found. Please register user", label(activity));
    }

    @Test
    public void noReaderAttachedSaysSo() throws Exception {
        // With no USB device attached, the same message appears in the label and in an alert
        // dialog.
        MarkAttendanceSecugen activity = launch(MarkAttendanceSecugen.class).get();
        assertEquals("The attached fingerprint device is not supported on Android", label(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The attached fingerprint device is not supported on Android", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void clockRulesStopTheScan() throws Exception {
        attach(SECUGEN_VENDOR);
        MarkAttendanceSecugen activity = launch(MarkAttendanceSecugen.class).get();
        // With automatic time off, the scan stops at a toast.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        scan(activity, secugenFinger(1));
        assertEquals("Please enable Automatic date & time in the Settings", ShadowToast.getTextOfLatestToast());

        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // The stored time of the last mark is set later than now. This works statically because
        // the launched screen has already built the SessionManager.
        SessionManager.setDateTime("2999-01-01 00:00:00");
        scan(activity, secugenFinger(1));
        assertEquals("Date and Time was changed in the phone", ShadowToast.getTextOfLatestToast());
        // Neither stopped scan added a row to the three.
        assertEquals(3, sheet().size());
    }

    @Test
    public void freeUseLimitShowsTheContactDialog() throws Exception {
        attach(SECUGEN_VENDOR);
        MarkAttendanceSecugen activity = launch(MarkAttendanceSecugen.class).get();
        // Two scans, each with its dialog closed, add two rows to make five.
        scan(activity, secugenFinger(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
        scan(activity, secugenFinger(2));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
        assertEquals(5, sheet().size());

        // A third scan adds no row, and its dialog offers btnAd, which opens the contact dialog.
        scan(activity, secugenFinger(1));
        assertEquals(5, sheet().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAd).performClick();
        Dialog contact = ShadowDialog.getLatestDialog();
        TextView number = contact.findViewById(R.id.txtNumber);
        // Tapping the number copies its text to the clipboard.
        number.performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(number.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Tapping the email opens a chooser that wraps an ACTION_SEND intent.
        contact.findViewById(R.id.txtEmail).performClick();
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void helpVideoAndLocationPermissionSnackbars() throws Exception {
        attach(SECUGEN_VENDOR);
        // With the rationale flag set, the screen shows the rationale snackbar for the location
        // permission at launch.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MarkAttendanceSecugen activity = launch(MarkAttendanceSecugen.class).get();
        activity.findViewById(R.id.icon_youtube).performClick();
        // The help icon starts a vnd.youtube intent with this exact data.
        assertEquals("vnd.youtube:dnVs57VxrLk", shadowOf(activity).getNextStartedActivity().getDataString());

        assertEquals(activity.getString(R.string.permission_rationale), snackbarText(activity));
        // The snackbar action requests only fine location.
        snackbarAction(activity).performClick();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A denial is fed back directly with request code 34, and the snackbar then explains the
        // denial.
        activity.onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        assertEquals(activity.getString(R.string.permission_denied_explanation), snackbarText(activity));
        snackbarAction(activity).performClick();
        // Its action opens this app's details page in the system settings.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:alrimex.com.bioscan", settings.getDataString());
    }

    /**
     * Reads the text of the Material snackbar from the activity's view tree by its library id.
     */
    static String snackbarText(android.app.Activity activity) {
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    static View snackbarAction(android.app.Activity activity) {
        return activity.findViewById(com.google.android.material.R.id.snackbar_action);
    }
}
