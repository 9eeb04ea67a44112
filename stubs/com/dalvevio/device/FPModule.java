// Stand-in for the FP07 fingerprint module's FPModule (a device SDK that no registry serves), with
// only the calls the app makes. The module is attached when the host's UsbManager lists a USB
// device; a finger is put on it with presentFinger (a run's or a test's own call). Events reach the
// Handler given to SetContextHandler as what/arg1: 1 status (arg1 -2 open failed, 0 opened,
// 1 attached, 2 detached, 3 closed), 2 place finger, 3 lift finger, 5 template (arg1 1 ok),
// 7 image ready, 8 time out. Templates are cell averages of the 256 x 360 image.
package com.dalvevio.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Handler;

public class FPModule {
    static final int WIDTH = 256, HEIGHT = 360, CELL = 16, TEMPLATE_SIZE = (WIDTH / CELL) * (HEIGHT / CELL);
    static final int BMP_HEADER = 14 + 40 + 256 * 4;

    /** the module that waits for a finger, if any */
    private static volatile FPModule capturing;

    private Context context;
    private Handler handler;
    private int timeout = 10000;
    private boolean lastCheckLift, opened;
    private byte[] image;
    private final byte[] template = new byte[TEMPLATE_SIZE];
    private final Runnable timeOut = () -> {
        if (endCapture()) send(8, 0);
    };
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            send(1, UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()) ? 1 : 2);
        }
    };

    /** Puts a finger of a WIDTH x HEIGHT grey image on the module that waits for one. */
    public static void presentFinger(byte[] image) {
        FPModule module = capturing;
        if (module == null || !module.endCapture()) return;
        module.image = image.clone();
        module.send(7, 0);
        if (module.lastCheckLift) module.send(3, 0);
        for (int cell = 0; cell < TEMPLATE_SIZE; cell++) {
            int x0 = (cell % (WIDTH / CELL)) * CELL, y0 = (cell / (WIDTH / CELL)) * CELL, sum = 0;
            for (int y = y0; y < y0 + CELL; y++) {
                for (int x = x0; x < x0 + CELL; x++) sum += image[y * WIDTH + x] & 0xff;
            }
            module.template[cell] = (byte) (sum / (CELL * CELL));
        }
        module.send(5, 1);
    }

    /** Nothing to prepare: matching here is plain arithmetic on the templates. */
    public void InitMatch() {
    }

    public void SetContextHandler(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void SetTimeOut(int timeout) {
        this.timeout = timeout;
    }

    public void SetLastCheckLift(boolean lastCheckLift) {
        this.lastCheckLift = lastCheckLift;
    }

    public void ResumeRegister() {
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbReceiver, filter);
    }

    public void PauseUnRegister() {
        context.unregisterReceiver(usbReceiver);
    }

    public void OpenDevice() {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        opened = !usb.getDeviceList().isEmpty();
        send(1, opened ? 0 : -2);
    }

    public void CloseDevice() {
        endCapture();
        if (opened) send(1, 3);
        opened = false;
    }

    /** Starts a capture and asks for a finger; false while one is pending or the module is closed. */
    public boolean GenerateTemplate(int count) {
        synchronized (FPModule.class) {
            if (!opened || capturing != null) return false;
            capturing = this;
        }
        send(2, 0);
        handler.postDelayed(timeOut, timeout);
        return true;
    }

    private boolean endCapture() {
        synchronized (FPModule.class) {
            if (capturing != this) return false;
            capturing = null;
        }
        handler.removeCallbacks(timeOut);
        return true;
    }

    public int GetTemplateByGen(byte[] buffer) {
        System.arraycopy(template, 0, buffer, 0, TEMPLATE_SIZE);
        return TEMPLATE_SIZE;
    }

    /** The score is 100 less the average grey difference of the cells; a match reaches threshold. */
    public boolean MatchTemplate(byte[] reference, int referenceSize, byte[] template, int templateSize, int threshold) {
        if (referenceSize != TEMPLATE_SIZE || templateSize != TEMPLATE_SIZE) return false;
        int difference = 0;
        for (int i = 0; i < TEMPLATE_SIZE; i++) difference += Math.abs((reference[i] & 0xff) - (template[i] & 0xff));
        return 100 - difference / TEMPLATE_SIZE >= threshold;
    }

    /** The last image as an 8-bit grey BMP (bottom-up rows, grey palette); its size in bytes. */
    public int GetBmpImage(byte[] buffer) {
        if (image == null) return 0;
        int size = BMP_HEADER + WIDTH * HEIGHT;
        java.nio.ByteBuffer bmp = java.nio.ByteBuffer.wrap(buffer).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(size).putInt(0).putInt(BMP_HEADER);
        bmp.putInt(40).putInt(WIDTH).putInt(HEIGHT).putShort((short) 1).putShort((short) 8).putInt(0)
                .putInt(WIDTH * HEIGHT).putInt(0).putInt(0).putInt(256).putInt(0);
        for (int i = 0; i < 256; i++) bmp.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
        for (int y = HEIGHT - 1; y >= 0; y--) bmp.put(image, y * WIDTH, WIDTH);
        return size;
    }

    private void send(int what, int arg1) {
        if (handler != null) handler.obtainMessage(what, arg1, 0).sendToTarget();
    }
}
