/*
 * Robolectric tests of the FP07 attendance screen. setUp attaches a USB device of the FP07 vendor
 * and writes two users whose templates come from seeded finger images. Each test launches the
 * screen and taps capture. It then hands an image to FPModule.presentFinger, settles the
 * background work and checks the status label, today's sheet and the result dialog. tearDown
 * pauses and stops any controller still held, so the device is closed before the next test.
 */
package alrimex.com.bioscan;

import static alrimex.com.bioscan.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvevio.device.FPModule;
import com.dalvevio.fpdemo.MarkAttendanceFp07;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MarkAttendanceFp07Test {
    /**
     * Matches the sheet's file name. Locale.ENGLISH keeps the digits ASCII.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
    private ActivityController<MarkAttendanceFp07> controller;

    @Before
    public void setUp() throws Exception {
        attach(FP07_VENDOR);
        write("bioscan.csv", HEADER + user("1", "Asha", "Rao", "Engineer", fp07Template(fp07Finger(1)))
                + user("2", "Omar", "Khan", "Accountant", fp07Template(fp07Finger(2))));
    }

    @After
    public void tearDown() {
        // A test that has already stopped its screen sets controller to null, so the screen is not
        // paused twice.
        if (controller != null) controller.pause().stop();
    }

    private String label(MarkAttendanceFp07 activity) {
        return ((TextView) activity.findViewById(R.id.lblMessage)).getText().toString();
    }

    private List<String> sheet() throws Exception {
        // Today's sheet is read fresh on each call, and the read throws if the screen has not
        // created the file.
        return Files.readAllLines(new File(folder(), today + ".csv").toPath());
    }

    @Test
    public void marksTheMatchedUserInTodaysSheet() throws Exception {
        controller = launch(MarkAttendanceFp07.class);
        MarkAttendanceFp07 activity = controller.get();
        assertEquals("Open Device OK", label(activity));

        // The tap alone only arms the capture, so the label asks for a finger before any image
        // arrives.
        activity.findViewById(R.id.btnSyncCapture).performClick();
        settle();
        assertEquals("Please Finger", label(activity));
        // Seed 1 gives the same image that built the first user's template, so this finger must
        // match that user.
        FPModule.presentFinger(fp07Finger(1));
        settle();

        assertNotNull(((ImageView) activity.findViewById(R.id.imgFinger)).getDrawable());
        List<String> rows = sheet();
        // The sheet holds the header and one row per user, so a mark makes a fourth row with the
        // id, an HH:mm:ss time and the full name.
        assertEquals(4, rows.size());
        assertTrue(rows.get(3), rows.get(3).matches("\"1\",\"\\d\\d:\\d\\d:\\d\\d\",\"Asha Rao\""));
        // The newest dialog is the match dialog; its OK button must close it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Asha Rao", ((TextView) dialog.findViewById(R.id.txtRegistrationNo)).getText().toString());
        dialog.findViewById(R.id.btnok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aUserRowWithoutAFingerprintLeavesTheOthersMarking() throws Exception {
        // This overwrites the users file before launch. The first user's template is an empty
        // Base64 field, yet the second user must still match.
        write("bioscan.csv", HEADER + user("4", "Lina", "Ito", "Clerk", new byte[0])
                + user("2", "Omar", "Khan", "Accountant", fp07Template(fp07Finger(2))));
        controller = launch(MarkAttendanceFp07.class);
        MarkAttendanceFp07 activity = controller.get();
        activity.findViewById(R.id.btnSyncCapture).performClick();
        FPModule.presentFinger(fp07Finger(2));
        settle();
        assertTrue(sheet().get(3), sheet().get(3).matches("\"2\",\"\\d\\d:\\d\\d:\\d\\d\",\"Omar Khan\""));
    }

    @Test
    public void busyUnknownFingerAndClosingOnLeave() throws Exception {
        controller = launch(MarkAttendanceFp07.class);
        MarkAttendanceFp07 activity = controller.get();
        activity.findViewById(R.id.btnSyncCapture).performClick();
        // A second tap while the first capture waits for a finger is refused with a "Busy" toast.
        activity.findViewById(R.id.btnSyncCapture).performClick();
        assertEquals("Busy", ShadowToast.getTextOfLatestToast());

        // Seed 3 was never enrolled, so no user matches and the sheet keeps its three rows.
        FPModule.presentFinger(fp07Finger(3));
        settle();
        assertEquals("Finger not matched", label(activity));
        assertEquals(3, sheet().size());

        // Leaving the screen must close the device. The controller is cleared so tearDown does not
        // stop it again.
        controller.pause().stop();
        settle();
        assertEquals("Device Close", label(activity));
        controller = null;
    }

    @Test
    public void noModuleAttachedFailsToOpen() throws Exception {
        // Every USB device is removed, including the one setUp attached, so opening the module
        // finds nothing.
        UsbManager usb = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usb.getDeviceList().values()) {
            shadowOf(usb).removeUsbDevice(device);
        }
        controller = launch(MarkAttendanceFp07.class);
        assertEquals("Open Device Fail", label(controller.get()));
    }
}
