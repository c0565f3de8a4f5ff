/*
 * Exercises acpl_FM220_SDK directly against the USB shadow: init refusals, capture errors, the
 * timeout floor, capture then match with finger images, template comparison and telecom init.
 * Captures answer asynchronously through the callback, which appends to completed or matched, and
 * next waits for the nth entry. The finger is lifted after each test so no image carries over.
 */
package com.pritetec.access_computech_fm220_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.newline.KohinoorCredit.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class acpl_FM220_SDKTest {
    private final List<fm220_Capture_Result> completed = new ArrayList<>();
    private final List<fm220_Capture_Result> matched = new ArrayList<>();
    private final FM220_Scanner_Interface callback = new FM220_Scanner_Interface() {
        public void ScannerProgressFM220(boolean DisplayImage, Bitmap ScanImage, boolean DisplayText, String statusMessage) {
        }

        public synchronized void ScanCompleteFM220(fm220_Capture_Result result) {
            completed.add(result);
        }

        public synchronized void ScanMatchFM220(fm220_Capture_Result result) {
            matched.add(result);
        }
    };
    private final UsbManager manager = AppHarness.usbManager();

    @After
    public void liftFinger() {
        AppHarness.finger(null);
    }

    private acpl_FM220_SDK sdk(boolean telecom) {
        return new acpl_FM220_SDK(RuntimeEnvironment.getApplication(), callback, telecom);
    }

    private fm220_Capture_Result next(List<fm220_Capture_Result> results, int count) throws Exception {
        // count is 1-based: waiting for 2 means the second result has arrived, which is then
        // returned from index 1.
        AppHarness.waitFor("result " + count, () -> results.size() >= count);
        return results.get(count - 1);
    }

    @Test
    public void initRefusesWhatItCannotUse() {
        acpl_FM220_SDK sdk = sdk(false);
        UsbDevice permitted = AppHarness.plugIn(33312, "SN1", true);
        // Each missing piece has its own code: no device gives 100, no manager gives 101.
        assertEquals("100 :- Usb Device connection not completed.", sdk.InitScannerFM220(manager, null, "").getError());
        assertEquals("101 :- Usb Manager not configured.", sdk.InitScannerFM220(null, permitted, "").getError());
        // Plugging SN1 again unpermitted replaces the permitted entry, so this device answers 102.
        UsbDevice refused = AppHarness.plugIn(33312, "SN1", false);
        assertEquals("102 :- Usb permission not granted.", sdk.InitScannerFM220(manager, refused, "").getError());

        // A device with no configurations passes permission but has no interface to claim, giving
        // 201 and leaving the SDK uninitialised.
        UsbDevice noInterface = new UsbDevice.Builder("/dev/bus/usb/001/003", 3018, 33312, 0, 0, 0, "Maker", "FM220", "1.00",
                new UsbConfiguration[0], "SN3", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String p) {
                        return "SN3";
                    }
                });
        shadowOf(manager).addOrUpdateUsbDevice(noInterface, true);
        fm220_Init_Result res = sdk.InitScannerFM220(manager, noInterface, "");
        assertEquals("201 :- USB Interface failed.", res.getError());
        assertFalse(res.getResult() || sdk.FM220Initialized());
    }

    @Test
    public void captureAnswers501BeforeInitAnd502WhileCapturingAndUnInitAborts() throws Exception {
        acpl_FM220_SDK sdk = sdk(false);
        // Capture before init is still answered through ScanCompleteFM220, not thrown.
        sdk.CaptureFM220(2);
        assertEquals("501 :- FM220 not initialised!", next(completed, 1).getError());

        assertTrue(sdk.InitScannerFM220(manager, AppHarness.plugIn(33312, "SN1", true), "").getResult());
        sdk.CaptureFM220(2);
        // The pause lets the first capture begin, so the second arrives while it runs and is
        // refused with 502. The first keeps waiting, since no finger is set.
        Thread.sleep(200);
        sdk.CaptureFM220(2);
        assertEquals("502 :- Capturing Finger. This call is ignored!", next(completed, 2).getError());
        // Un-initialising ends the pending capture with 500 and clears the initialised state.
        sdk.unInitFM220();
        assertEquals("500 :- Aborted..", next(completed, 3).getError());
        assertFalse(sdk.FM220Initialized());
    }

    @Test
    public void timeoutHasAFloorOfTenAndEndsACaptureWithNoFinger() throws Exception {
        acpl_FM220_SDK sdk = sdk(false);
        // Values under 10 are raised to 10, so 4 reads back as 10.
        sdk.Settimeout(4);
        assertEquals(10, sdk.Gettimeout());
        sdk.InitScannerFM220(manager, AppHarness.plugIn(33312, "SN1", true), "");
        // With nothing on the glass the capture ends by timing out with 500, and the timeout
        // setting is unchanged afterwards.
        sdk.CaptureFM220(2);
        assertEquals("500 :- Capture fail or Timeout.", next(completed, 1).getError());
        assertEquals(10, sdk.Gettimeout());
    }

    @Test
    public void captureAndMatchTellsTheRightFingerFromAnother() throws Exception {
        acpl_FM220_SDK sdk = sdk(false);
        sdk.InitScannerFM220(manager, AppHarness.plugIn(33312, "SN1", true), "");
        AppHarness.finger("finger1.bmp");
        sdk.CaptureFM220(2, true, true);
        byte[] template = next(completed, 1).getISO_Template();

        sdk.MatchFM220(2, true, true, template);
        fm220_Capture_Result same = next(matched, 1);
        assertTrue(same.getResult());
        // The same image matches and reports an NFIQ of 1.
        assertEquals(1, same.getNFIQ());

        AppHarness.finger("finger2.bmp");
        // A different finger fails, and the error gives the reason as text rather than a numbered
        // code.
        sdk.MatchFM220(2, false, false, template);
        fm220_Capture_Result other = next(matched, 2);
        assertFalse(other.getResult());
        assertEquals("Please put right finger", other.getError());
    }

    @Test
    public void matchesTemplatesAndRefusesMissingOrBadOnes() {
        acpl_FM220_SDK sdk = sdk(false);
        byte[] a = {70, 77, 82, 0, 1};
        // A clone matches, one changed last byte does not, and a null side gives false instead of
        // throwing.
        assertTrue(sdk.MatchFM220(a, a.clone()));
        assertFalse(sdk.MatchFM220(a, new byte[]{70, 77, 82, 0, 2}));
        assertFalse(sdk.MatchFM220(null, a));
        String b64 = Base64.encodeToString(a, Base64.DEFAULT);
        assertTrue(sdk.MatchFM220String(b64, b64));
        // Text that is not valid Base64 yields false rather than an exception.
        assertFalse(sdk.MatchFM220String(b64, "not*base64"));
    }

    @Test
    public void telecomInitWithNoDeviceKeyWritesABkSerialForABadOne() {
        acpl_FM220_SDK sdk = sdk(true);
        UsbDevice d = AppHarness.plugIn(33317, "SN-0042", true);
        // Telecom mode, product 33317, empty key: init succeeds but reports BK and six digits
        // instead of SN-0042, and a second init returns the same serial.
        fm220_Init_Result res = sdk.InitScannerFM220(manager, d, "");
        assertTrue(res.getError(), res.getResult());
        assertTrue(res.getSerialNo(), res.getSerialNo().matches("BK\\d{6}"));
        assertEquals(res.getSerialNo(), sdk.InitScannerFM220(manager, d, "").getSerialNo());
    }
}
