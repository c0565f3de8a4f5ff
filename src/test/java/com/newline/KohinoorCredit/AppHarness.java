package com.newline.KohinoorCredit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Runs the app as its host does: MainActivity set up, Cordova's plugins reached as its bridge does. */
public class AppHarness {
    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static CordovaPlugin plugin(CordovaActivity activity) throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin("Serialreader");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static File todaysLogFile() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "LoanDesk");
        return new File(dir, "LoanDesk_" + new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()) + ".txt");
    }

    public static String todaysLog() throws Exception {
        File f = todaysLogFile();
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }
}
