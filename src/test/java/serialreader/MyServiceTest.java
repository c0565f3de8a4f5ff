/*
 * Checks how MyService drives the FM220: init at start in the plugged scanner's mode, the stored
 * mode, and its answers to attach, detach and permission events. The service's SDK is read from
 * its private field to inspect its state.
 */
package serialreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.newline.KohinoorCredit.AppHarness;
import com.pritetec.access_computech_fm220_sdk.acpl_FM220_SDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    private static acpl_FM220_SDK sdk(MyService service) throws Exception {
        Field f = MyService.class.getDeclaredField("FM220SDK");
        f.setAccessible(true);
        return (acpl_FM220_SDK) f.get(service);
    }

    @Test
    public void startInitialisesAnAttachedScannerInItsModeAndStoresTheMode() throws Exception {
        AppHarness.plugIn(33312, "SN1", true);
        AppHarness.start();
        MyService service = AppHarness.runStarted(MyService.class);
        assertTrue(AppHarness.todaysLog().contains("FM220 ready. SN1"));
        assertTrue(sdk(service).FM220Initialized());
        assertFalse(sdk(service).FM220isTelecom());
        // The default passed is true, so reading false proves the service stored the non-telecom
        // mode.
        assertFalse(service.getSharedPreferences("last_FM220_type", Context.MODE_PRIVATE).getBoolean("FM220type", true));
    }

    @Test
    public void receiverWarnsOfTheOtherModeAndFollowsDetachAndPermission() throws Exception {
        UsbDevice nonTelecom = AppHarness.plugIn(33312, "SN1", true);
        AppHarness.start();
        MyService service = AppHarness.runStarted(MyService.class);

        // A telecom scanner attached while in non-telecom mode is not used; the service only warns
        // with a toast.
        AppHarness.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, AppHarness.plugIn(33317, "SN2", false), false);
        assertEquals("Wrong device type application restart required!", ShadowToast.getTextOfLatestToast());

        AppHarness.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, nonTelecom, false);
        assertFalse(sdk(service).FM220Initialized());
        // The permission broadcast for the detached device initialises it again.
        AppHarness.broadcast("com.access.testappfm220.USB_PERMISSION", nonTelecom, true);
        assertTrue(sdk(service).FM220Initialized());
    }

    @Test
    public void withNoScannerItWaitsInTheStoredModeAndAnAttachIntentAsksPermission() throws Exception {
        AppHarness.start();
        MyService service = AppHarness.runStarted(MyService.class);
        assertTrue(AppHarness.todaysLog().contains("Pl connect FM220"));
        // With no stored mode and no scanner, the service waits in telecom mode.
        assertTrue(sdk(service).FM220isTelecom());

        UsbDevice telecom = AppHarness.plugIn(33317, "SN2", false);
        // An attach intent handed straight to onStartCommand, for a device without permission,
        // makes the service ask for permission.
        service.onStartCommand(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, telecom), 0, 2);
        assertTrue(AppHarness.todaysLog().contains("FM220 requesting permission"));
    }
}
