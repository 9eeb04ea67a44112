package alrimex.com.bioscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.dalvevio.device.FPModule;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import SecuGen.FDxSDKPro.JSGFPLib;
import SecuGen.FDxSDKPro.SGFingerInfo;

/** What the start and the tests set up: storage, users, sheets, readers, fingers, waiting. */
public class Fixtures {
    static final int SECUGEN_VENDOR = 0x1162, FP07_VENDOR = 0x0483;
    static final String HEADER = "id,name,surname,address,mobile,email,designation,dob,gender,fingerPrintArray\n";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's folder on mounted external storage, with automatic time on, as on a phone. */
    static File folder() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        File folder = new File(Environment.getExternalStorageDirectory(), "BioScan");
        folder.mkdirs();
        return folder;
    }

    static File write(String name, String text) throws IOException {
        File file = new File(folder(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    static String user(String id, String name, String surname, String designation, byte[] template) {
        return "\"" + id + "\",\"" + name + "\",\"" + surname + "\",\"12 Main St\",\"5550100" + id.replace("-", "")
                + "\",\"" + name.toLowerCase() + "@mail.example\",\"" + designation + "\",\"01/02/1990\",\"Male\",\""
                + Base64.encodeToString(template, Base64.NO_WRAP) + "\"\n";
    }

    /** A grey finger image of broad ridges that differ from seed to seed. */
    static byte[] finger(int seed, int width, int height) {
        byte[] image = new byte[width * height];
        double a = 0.01 + 0.013 * (seed % 5), b = 0.02 + 0.011 * (seed % 7);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image[y * width + x] = (byte) (128 + 120 * Math.sin(a * x + b * y + seed));
        }
        return image;
    }

    static byte[] secugenFinger(int seed) {
        return finger(seed, 300, 400);
    }

    static byte[] secugenTemplate(byte[] image) {
        byte[] template = new byte[400];
        new JSGFPLib(null).CreateTemplate(new SGFingerInfo(), image, template);
        return template;
    }

    static byte[] fp07Finger(int seed) {
        return finger(seed, 256, 360);
    }

    /** Enrols a finger on the FP07 module as a registration would, and gives its template. */
    static byte[] fp07Template(byte[] image) {
        FPModule module = new FPModule();
        module.SetContextHandler(app(), new Handler(Looper.getMainLooper()));
        module.OpenDevice();
        module.GenerateTemplate(1);
        FPModule.presentFinger(image);
        byte[] buffer = new byte[1024];
        byte[] template = java.util.Arrays.copyOf(buffer, module.GetTemplateByGen(buffer));
        module.CloseDevice();
        shadowOf(Looper.getMainLooper()).idle();
        return template;
    }

    /** Plugs a USB device of the vendor into the host, its permission granted. */
    static void attach(int vendorId) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (vendorId & 7), vendorId, 0x2000, 0, 0, 0,
                "maker", "reader", "1.0", new UsbConfiguration[0], "SN", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String p) {
                        return "SN";
                    }
                });
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /** Opens a screen as the launcher does, and lets it settle. */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen) throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app(), screen.getName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /** Taps a date label and picks the date in its date picker (month from 0). */
    static void pick(View label, int year, int month, int day) throws InterruptedException {
        label.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Lets the background tasks finish and the main looper run what they posted, a few rounds. */
    static void settle() throws InterruptedException {
        for (int round = 0; round < 5; round++) {
            CountDownLatch latch = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
            latch.await(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static File screenshot(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }

    /**
     * The report screens' servers on this machine: a listening socket that the internet check
     * dials, and an SMTP server that takes the app's account; the settings point at both.
     */
    static GreenMail servers(ServerSocket internet) {
        System.setProperty("bioscan.check.host", "127.0.0.1");
        System.setProperty("bioscan.check.port", String.valueOf(internet.getLocalPort()));
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        mail.setUser(app().getString(R.string.username), "secret");
        System.setProperty("bioscan.mail.host", "127.0.0.1");
        System.setProperty("bioscan.mail.port", String.valueOf(mail.getSmtp().getPort()));
        System.setProperty("bioscan.mail.password", "secret");
        return mail;
    }

    static ServerSocket listener() throws IOException {
        return new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** A port of this machine where nothing listens. */
    static String closedPort() throws IOException {
        try (ServerSocket socket = listener()) {
            return String.valueOf(socket.getLocalPort());
        }
    }
}
