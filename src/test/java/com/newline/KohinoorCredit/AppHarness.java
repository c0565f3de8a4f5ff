/*
 * Drives the app under Robolectric from outside. start builds MainActivity through its full
 * lifecycle, and plugin and Callback reach the Serialreader plugin as the web side would. plugIn
 * and broadcast feed the USB shadow and the app's receivers, and finger picks the image a capture
 * sees. Started services only run when runStarted builds them, and main-looper work only runs
 * under idle or waitFor, so tests call these between steps and read results from the day's log
 * file.
 */
package com.newline.KohinoorCredit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Runs the app as its host does: MainActivity set up, Cordova's plugins reached as its bridge does, USB as the system sends it. */
public class AppHarness {
    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static CordovaPlugin plugin(CordovaActivity activity) throws Exception {
        // appView is not public on CordovaActivity, so it is read by reflection; its plugin
        // manager then returns the plugin registered as Serialreader.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin("Serialreader");
    }

    /** Runs the next service that the app started, as the system would; Robolectric only records startService. */
    public static <T extends Service> T runStarted(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Skips recorded starts of other services. Each getNextStartedService call removes one
        // start, so a service passed over here cannot be run by a later call.
        while (!intent.getComponent().getClassName().equals(cls.getName())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Builds a fresh service from the recorded intent and runs onCreate, then onStartCommand
        // with no flags and start id 1.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(String what, Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles before every check so callbacks posted to the main thread have run; the sleep
            // lets worker threads progress between checks.
            idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                // fail throws, which is what ends the loop.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static File todaysLogFile() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "LoanDesk");
        // One file per day under Documents/LoanDesk, named with the day as dd-MM-yyyy, which is
        // the file DebugLoggerTest reads through todaysLog.
        return new File(dir, "LoanDesk_" + new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()) + ".txt");
    }

    public static String todaysLog() throws Exception {
        File f = todaysLogFile();
        // A missing file reads as empty, so callers can search it before anything was logged.
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    /** Puts the finger image of that test resource on the scanner's glass; null lifts the finger. */
    public static void finger(String resource) {
        if (resource == null) {
            System.clearProperty("fm220.finger");
        } else {
            // The resource is looked up from the classpath root; a missing one yields null and
            // getPath throws.
            System.setProperty("fm220.finger", AppHarness.class.getResource("/" + resource).getPath());
        }
    }

    public static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** An FM220 (vendor 3018) plugged into the USB shadow. */
    public static UsbDevice plugIn(int product, String serial, boolean permitted) {
        // A single vendor-specific interface with one bulk IN endpoint of 64-byte packets (address
        // 0x81, the high bit marking IN), under configuration 1.
        UsbInterface intf = new UsbInterface(0, 0, "if0", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration cfg = new UsbConfiguration(1, "config", 0x80, 50);
        cfg.setInterfaces(new Parcelable[]{intf});
        // Vendor id 3018. The device path ends in the serial, and the stub answers getSerial with
        // that same serial.
        UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/001/" + serial, 3018, product, 0, 0, 0, "Maker", "FM220", "1.00",
                new UsbConfiguration[]{cfg}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String p) {
                        return serial;
                    }
                });
        // permitted decides what hasPermission answers for this device; plugging the same serial
        // again replaces the earlier entry, since the path is the same.
        shadowOf(usbManager()).addOrUpdateUsbDevice(d, permitted);
        return d;
    }

    /** Sends a USB broadcast as the system does and delivers it. */
    public static void broadcast(String action, UsbDevice device, boolean granted) {
        Intent intent = new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling delivers the broadcast to receivers on the main looper before this returns.
        idle();
    }

    /** A callback as Cordova's bridge hands it to a plugin, recording what the plugin sends. */
    public static class Callback extends CallbackContext {
        /**
         * Every result the plugin sent, in order; access goes through the instance lock, since
         * results may be added while a test reads them.
         */
        public final List<PluginResult> results = new ArrayList<>();

        public Callback() {
            // The callback id is fixed and no web view is attached, so results go only to the
            // list.
            super("Serialreader1", null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public synchronized List<String> messages() {
            List<String> out = new ArrayList<>();
            for (PluginResult r : results) {
                out.add(r.getMessage());
            }
            return out;
        }

        /** The msgtext of the first result with that msgno, or null. */
        public synchronized String text(String msgno) {
            for (PluginResult r : results) {
                try {
                    // Results that are not JSON objects, or that lack msgno or msgtext, throw
                    // JSONException and are skipped.
                    JSONObject o = new JSONObject(r.getMessage());
                    if (msgno.equals(o.getString("msgno"))) {
                        return o.getString("msgtext");
                    }
                } catch (JSONException notAMessage) {
                }
            }
            return null;
        }
    }
}
