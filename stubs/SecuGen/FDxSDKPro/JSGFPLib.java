// Stand-in for the SecuGen FDx SDK Pro's JSGFPLib (a device SDK that no registry serves), with
// only the calls the app makes. The reader is attached when the UsbManager lists a USB device of
// SecuGen's vendor id; a finger is put on it with presentFinger (a run's or a test's own call).
// Templates are cell averages of the 300 x 400 image, and matching compares two templates.
package SecuGen.FDxSDKPro;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class JSGFPLib {
    public static final int VENDOR_ID = 0x1162;
    static final int WIDTH = 300, HEIGHT = 400, DPI = 500, CELL_W = 15, CELL_H = 20, TEMPLATE_SIZE = 400;
    static final long ERROR_NONE = 0, ERROR_INVALID_PARAM = 3, ERROR_TIME_OUT = 54, ERROR_DEVICE_NOT_FOUND = 55;

    private static volatile byte[] finger;

    private final UsbManager usbManager;
    private UsbDevice device;
    private boolean opened;

    public JSGFPLib(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    /** Puts a finger of a WIDTH x HEIGHT grey image on the reader; null lifts it. */
    public static void presentFinger(byte[] image) {
        finger = image;
    }

    public long Init(long deviceName) {
        device = null;
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            if (d.getVendorId() == VENDOR_ID) device = d;
        }
        return device == null ? ERROR_DEVICE_NOT_FOUND : ERROR_NONE;
    }

    public UsbDevice GetUsbDevice() {
        return device;
    }

    public UsbManager GetUsbManager() {
        return usbManager;
    }

    public long OpenDevice(long devId) {
        if (device == null || !usbManager.hasPermission(device)) return ERROR_DEVICE_NOT_FOUND;
        opened = true;
        return ERROR_NONE;
    }

    public long CloseDevice() {
        opened = false;
        return ERROR_NONE;
    }

    public long GetDeviceInfo(SGDeviceInfoParam info) {
        info.imageWidth = WIDTH;
        info.imageHeight = HEIGHT;
        info.imageDPI = DPI;
        return ERROR_NONE;
    }

    public long SetTemplateFormat(short format) {
        return ERROR_NONE;
    }

    public long GetMaxTemplateSize(int[] size) {
        size[0] = TEMPLATE_SIZE;
        return ERROR_NONE;
    }

    public long SetLedOn(boolean on) {
        return opened ? ERROR_NONE : ERROR_DEVICE_NOT_FOUND;
    }

    /** Waits up to timeout ms for a finger and copies its image; none by then answers a time-out. */
    public long GetImageEx(byte[] buffer, long timeout, long quality) {
        if (!opened) return ERROR_DEVICE_NOT_FOUND;
        long end = System.currentTimeMillis() + timeout;
        while (finger == null && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return ERROR_TIME_OUT;
            }
        }
        byte[] image = finger;
        if (image == null) return ERROR_TIME_OUT;
        if (buffer.length < WIDTH * HEIGHT || image.length < WIDTH * HEIGHT) return ERROR_INVALID_PARAM;
        System.arraycopy(image, 0, buffer, 0, WIDTH * HEIGHT);
        return ERROR_NONE;
    }

    /** The template: the average grey of each 15 x 20 cell of the image, 20 x 20 cells. */
    public long CreateTemplate(SGFingerInfo info, byte[] image, byte[] template) {
        if (image.length < WIDTH * HEIGHT || template.length < TEMPLATE_SIZE) return ERROR_INVALID_PARAM;
        int cols = WIDTH / CELL_W;
        for (int cell = 0; cell < TEMPLATE_SIZE; cell++) {
            int x0 = (cell % cols) * CELL_W, y0 = (cell / cols) * CELL_H, sum = 0;
            for (int y = y0; y < y0 + CELL_H; y++) {
                for (int x = x0; x < x0 + CELL_W; x++) sum += image[y * WIDTH + x] & 0xff;
            }
            template[cell] = (byte) (sum / (CELL_W * CELL_H));
        }
        return ERROR_NONE;
    }

    /**
     * Two templates match when their cells differ by little on average: at most 40 grey levels at
     * security level 1, 4 fewer for each level above it (20 at the normal level 5).
     */
    public long MatchTemplate(byte[] template1, byte[] template2, long securityLevel, boolean[] matched) {
        matched[0] = false;
        if (template1 == null || template2 == null || template1.length < TEMPLATE_SIZE || template2.length < TEMPLATE_SIZE) {
            return ERROR_INVALID_PARAM;
        }
        long difference = 0;
        for (int i = 0; i < TEMPLATE_SIZE; i++) difference += Math.abs((template1[i] & 0xff) - (template2[i] & 0xff));
        matched[0] = difference <= (44 - 4 * securityLevel) * TEMPLATE_SIZE;
        return ERROR_NONE;
    }
}
