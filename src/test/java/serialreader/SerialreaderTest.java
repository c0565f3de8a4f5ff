/*
 * Drives the Serialreader Cordova plugin under Robolectric against the simulated FM220, using
 * AppHarness to start the app, plug in USB devices, send USB broadcasts and pick the finger image
 * on the glass. Tests call execute with requestPermission or requestmatch and read the Callback's
 * messages and results. A capture puts the PNG under key 1, the base64 template under key 3 and
 * progress under key 4. Templates taken from captures feed the match test.
 */
package serialreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.newline.KohinoorCredit.AppHarness;
import com.newline.KohinoorCredit.AppHarness.Callback;
import com.pritetec.access_computech_fm220_sdk.acpl_FM220_SDK;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SerialreaderTest {
    /**
     * Clears the finger after each test, so a test that expects no finger, such as the timeout
     * one, never sees a finger left by an earlier test.
     */
    @After
    public void liftFinger() {
        AppHarness.finger(null);
    }

    private static CordovaPlugin plugInPermittedScanner() throws Exception {
        CordovaPlugin plugin = AppHarness.plugin(AppHarness.start());
        // The true argument gives the device permission; the permission test passes false to see
        // the plugin ask for it instead.
        UsbDevice d = AppHarness.plugIn(33312, "SN1", true);
        AppHarness.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, d, false);
        return plugin;
    }

    private static Callback capture(CordovaPlugin plugin, String finger) throws Exception {
        AppHarness.finger(finger);
        Callback cb = new Callback();
        assertTrue(plugin.execute("requestPermission", new JSONArray("[{}]"), cb));
        // Capture replies arrive asynchronously; only key 1 is awaited, and callers then read keys
        // 3 and 4 without waiting.
        AppHarness.waitFor("the scan", () -> cb.text("1") != null);
        return cb;
    }

    @Test
    public void capturesProgressTemplateAndPngOnTheKeptCallback() throws Exception {
        Callback cb = capture(plugInPermittedScanner(), "finger1.bmp");
        assertNotNull(cb.text("4"));
        byte[] template = Base64.decode(cb.text("3"), Base64.DEFAULT);
        // Bytes 10 and 11 hold the template length big-endian; with the 12-byte header and a
        // 32-byte SHA-256 digest that is 0x00 0x2C, or 44.
        assertEquals(((template[10] & 0xff) << 8) | (template[11] & 0xff), template.length);
        byte[] png = Base64.decode(cb.text("1"), Base64.DEFAULT);
        // A PNG file starts with 0x89 followed by the ASCII letters PNG, so bytes 1 to 3 are
        // checked.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        assertTrue(cb.results.get(0).getKeepCallback());
    }

    @Test
    public void aCaptureWithNoFingerEndsInTheTimeoutError() throws Exception {
        Callback cb = new Callback();
        plugInPermittedScanner().execute("requestPermission", new JSONArray("[{}]"), cb);
        // Messages are JSON-encoded, so the expected text includes its quotes.
        AppHarness.waitFor("the error", () -> cb.messages().contains("\"Error  500 :- Capture fail or Timeout.\""));
    }

    @Test
    public void aScannerWithoutPermissionIsRequestedAndNotCaptured() throws Exception {
        CordovaPlugin plugin = AppHarness.plugin(AppHarness.start());
        UsbDevice d = AppHarness.plugIn(33312, "SN1", false);
        AppHarness.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, d, false);
        assertTrue(AppHarness.todaysLog().contains("FM220 requesting permission"));

        // The log length is noted first so that the indexOf search from that point proves execute
        // logs a new permission request, not just the attach.
        int logged = AppHarness.todaysLog().length();
        Callback cb = new Callback();
        plugin.execute("requestPermission", new JSONArray("[{}]"), cb);
        assertEquals("\" no permission\"", cb.messages().get(0));
        assertTrue(AppHarness.todaysLog().indexOf("FM220 requesting permission", logged) >= 0);
    }

    @Test
    public void matchesTwoTemplatesAndReportsAMissingOne() throws Exception {
        CordovaPlugin plugin = plugInPermittedScanner();
        String first = capture(plugin, "finger1.bmp").text("3");
        // Two captures of the same image give identical templates, because the template is a
        // digest of the image bytes.
        String again = capture(plugin, "finger1.bmp").text("3");
        String other = capture(plugin, "finger2.bmp").text("3");

        assertEquals("Finger matched", match(plugin, first, again).text("1"));
        assertEquals("Finger not matched", match(plugin, first, other).text("1"));
        Callback missing = match(plugin, first, null);
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.results.get(0).getStatus());
        assertTrue(missing.messages().get(0).startsWith("\"Error  "));
    }

    private static Callback match(CordovaPlugin plugin, String t1, String t2) throws Exception {
        // putOpt skips a null value, so the missing case sends a pair with no t2 key at all.
        JSONObject pair = new JSONObject().put("t1", t1).putOpt("t2", t2);
        Callback cb = new Callback();
        plugin.execute("requestmatch", new JSONArray().put(new JSONObject().put("opts", new JSONArray().put(pair))), cb);
        return cb;
    }

    @Test
    public void detachUninitialisesAndAGrantedPermissionInitialisesAgain() throws Exception {
        CordovaPlugin plugin = plugInPermittedScanner();
        capture(plugin, "finger1.bmp");
        UsbDevice d = AppHarness.usbManager().getDeviceList().values().iterator().next();
        // FM220SDK is a private static field, so it is read by reflection with a null target.
        Field sdk = Serialreader.class.getDeclaredField("FM220SDK");
        sdk.setAccessible(true);

        AppHarness.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, d, false);
        assertFalse(((acpl_FM220_SDK) sdk.get(null)).FM220Initialized());
        assertTrue(AppHarness.todaysLog().contains("FM220 disconnected"));

        AppHarness.broadcast(Serialreader.ACTION_USB_PERMISSION, d, true);
        assertTrue(((acpl_FM220_SDK) sdk.get(null)).FM220Initialized());
    }
}
