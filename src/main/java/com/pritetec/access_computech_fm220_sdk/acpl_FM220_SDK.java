/*
 * Drives a USB fingerprint scanner on Android through the native FP library, from opening the
 * device to returning ISO minutiae templates and images. A constructor or getInstance loads the
 * native library. InitScannerFM220 then opens the USB connection, connects the capture driver and
 * reads the serial number, and CaptureFM220 and the asynchronous MatchFM220 do capture work only
 * after it has succeeded. Both capture calls poll FP.Capture on a new thread and report progress
 * and the final result through the callback interface. The flags initSuccess, stopCapture and
 * CaptureProgress, the image buffer and NFIQ are shared between the caller's thread and the
 * capture thread, and unInitFM220 or stopCaptureFM220 end a running capture through those flags.
 */
package com.pritetec.access_computech_fm220_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.startek.fingerprint.library.FP;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class acpl_FM220_SDK {
    /**
     * Holds the instance made by the first getInstance call; later calls return it and ignore
     * their arguments.
     */
    private static acpl_FM220_SDK mInstance = null;
    /**
     * Receives every progress and result callback; only the constructors set it.
     */
    private FM220_Scanner_Interface FM220_Interface;
    /**
     * Set to true only by a successful InitScannerFM220, and both capture loops keep running only
     * while it is true; unInitFM220 clears it, and so does a -2 return from FP.Capture.
     */
    private boolean initSuccess = false;
    /**
     * The capture loops check it after each FP.Capture call, so a stop request takes effect once
     * the current call returns.
     */
    private boolean stopCapture = false;
    private UsbDevice USBDEV;
    /**
     * Serial from the last successful InitScannerFM220, cleared by each new init attempt and by
     * unInitFM220; capture results carry it only while initSuccess is true.
     */
    private String DeviceSerailNo = "";
    /**
     * True from claimCapture until the capture thread is about to report its result;
     * InitScannerFM220 refuses to run and unInitFM220 waits while it is set, and the waiting
     * thread needs the volatile read to see it change.
     */
    private volatile boolean CaptureProgress = false;
    /**
     * Quality value from the last FP.GetNFIQ call, written by the capture threads and copied into
     * the result.
     */
    private int NFIQ;
    /**
     * Image buffer that FP.GetImageBuffer fills and BitmapFactory decodes; every capture and match
     * reuses the same array.
     */
    private byte bMapArray[] = new byte[308278];
    /**
     * Connection and interface from the last open; InitScannerFM220 replaces them and unInitFM220
     * closes the connection.
     */
    private UsbDeviceConnection usbConn;
    private UsbInterface usbIf;
    private Boolean TelecomDevice;
    /**
     * Timeout in loop passes, kept at twice the value given to Settimeout; the default 40 reads
     * back as 20 from Gettimeout.
     */
    private int TimeOut_value = 40;

    /**
     * Same as the three-argument constructor with the telecom path chosen. A null callback or a
     * native-library failure is caught and printed rather than thrown, so the object is still
     * built, with FM220_Interface unset in the null case.
     */
    public acpl_FM220_SDK(Context m_Context, FM220_Scanner_Interface fm220CallBack) {

        try {
            if (fm220CallBack == null) {
                throw new Exception("FM220 SDK init failed: Can not find handler!");
            } else {
                TelecomDevice = true;
                FM220_Interface = fm220CallBack;
                // The native library folder is the lib folder next to the app's files folder,
                // found through the parent of getFilesDir.
                FP.SetFPLibraryPath(m_Context.getFilesDir().getParentFile().getPath() + "/lib/");
                FP.InitialSDK();
            }
        } catch (Exception e) {
            // The caught exception is replaced and the new one printed at once, so callers never
            // see either one.
            try {
                throw new Exception("Error initializing Native Libs. PL check SO files.");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The Telecom flag picks the driver path in InitScannerFM220: true connects through
     * ConnectCaptureDriver2 with key and serial checks, false through ConnectCaptureDriver with no
     * key check.
     */
    public acpl_FM220_SDK(Context m_Context, FM220_Scanner_Interface fm220CallBack, Boolean Telecom) {
        try {
            if (fm220CallBack == null) {
                throw new Exception("FM220 SDK init failed: Can not find handler!");
            } else {
                TelecomDevice = Telecom;
                FM220_Interface = fm220CallBack;
                FP.SetFPLibraryPath(m_Context.getFilesDir().getParentFile().getPath() + "/lib/");
                FP.InitialSDK();
            }
        } catch (Exception e) {
            try {
                throw new Exception("Error initializing Native Libs. PL check SO files.");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Synchronized so that two threads racing on first use make only one instance.
     */
    public synchronized static acpl_FM220_SDK getInstance(Context m_Context, FM220_Scanner_Interface callback, Boolean IsTelecom) throws Exception {
        if (mInstance == null) {
            mInstance = new acpl_FM220_SDK(m_Context, callback, IsTelecom);
        }
        return mInstance;
    }

    /**
     * Opens the scanner and reports through the returned result rather than by throwing; any
     * exception becomes an "Exception:-" error. The checks run in a fixed order, so a null device
     * gives 100 even if the manager is also null. It resets initSuccess and the stored serial
     * before any check, so a failed re-init leaves capture refused with 501 until a later call
     * succeeds.
     */
    public fm220_Init_Result InitScannerFM220(UsbManager manager, UsbDevice usb_Dev, String DeviceKey) {
        int FM220_Connect_Status = -1;
        fm220_Init_Result res = new fm220_Init_Result();
        USBDEV = usb_Dev;
        try {

            res.setSerialNo("");
            DeviceSerailNo = "";
            initSuccess = false;
            if (usb_Dev == null) {
                res.setResult(false);
                res.setError("100 :- Usb Device connection not completed.");
            } else if (manager == null) {
                res.setResult(false);
                res.setError("101 :- Usb Manager not configured.");
            } else if (!manager.hasPermission(usb_Dev)) {
                res.setResult(false);
                res.setError("102 :- Usb permission not granted.");
            } else if (usb_Dev.getInterfaceCount() <= 0) {
                res.setResult(false);
                res.setError("201 :- USB Interface failed.");
            } else if (CaptureProgress == true) {
                res.setResult(false);
                res.setError("103 :- Capturing in progress. This should not be called.");
            } else {
                // all validation done
                FP.DisconnectCaptureDriver(usbConn, usbIf);
                // Any earlier driver session and connection are dropped before the device is
                // opened again, so a repeated call starts from a closed connection.
                if (usbConn != null) {
                    usbConn.close();
                }
                usbConn = null;
                // Only interface 0 is used; the interface count check above ensures it exists.
                usbIf = usb_Dev.getInterface(0);
                usbConn = manager.openDevice(usb_Dev);
                // A descriptor of -1 means the opened connection has no usable file, reported as
                // 202.
                if (usbConn.getFileDescriptor() == -1) {
                    res.setResult(false);
                    res.setError("202 :- USB Connection Failed.");
                } else {
                    // The interface is released before it is claimed, and the claim passes force
                    // set to true, which in the Android USB API lets the connection take the
                    // interface from a kernel driver.
                    usbConn.releaseInterface(usbIf);
                    usbConn.claimInterface(usbIf, true);
                    String SrNoStr;
                    // Only the telecom path checks the device key and repairs the serial number;
                    // the other path connects and reads the serial as it is.
                    if (TelecomDevice) {
                        int FingerTecFM220_Connect_Status = FP.ConnectCaptureDriver2(usbConn, USBDEV);
                        if (FingerTecFM220_Connect_Status < 0) {
                            FP.DisconnectCaptureDriver(usbConn, usbIf);
                            res.setResult(false);
                            res.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                            return res;
                        } else {
                            boolean KeychekOK = true;
                            boolean SrNoChekOK = true;
                            // The key stored on the device is 8 bytes read as UTF-8; it is read a
                            // second time after 100 ms if the first read doesn't fit the pattern.
                            byte pak[] = new byte[0x0008];
                            FP.GetPreAllocatedKey(pak);
                            String KeyStr = new String(pak, "UTF-8");
                            if (KeyStr.matches("^*[a-zA-Z0-9\\x20\\$\\!-_|{}`~]+$*") == false) {
                                Thread.sleep(100);
                                FP.GetPreAllocatedKey(pak);
                                KeyStr = new String(pak, "UTF-8");
                            }
                            // DeviceKey may list several keys separated by commas with any spaces
                            // around them, so "K1 , K2" splits into "K1" and "K2", and any one
                            // equal to the device key passes; with no match the call returns 104
                            // at once. When the key bytes still don't fit the pattern, the list
                            // isn't compared and KeychekOK turns false, which sends the flow into
                            // the reconnect below.
                            if (KeyStr.matches("^*[a-zA-Z0-9\\x20\\$\\!-_|{}`~]+$*") == true) {
                                List<String> keys = Arrays.asList(DeviceKey.split("\\s*,\\s*"));
                                boolean keyMatch = false;
                                for (String DevKey : keys) {
                                    if (DevKey.trim().equals(KeyStr)) {
                                        keyMatch = true;
                                        break;
                                    }
                                }
                                if (keyMatch == false) {
                                    res.setResult(false);
                                    res.setError("104 :- DeviceKey does not match!!");
                                    return res;
                                }
                            } else
                                KeychekOK = false;


                            SrNoStr = GetDeviceSerialNumber();
                            if (SrNoStr == null)
                                SrNoStr = GetDeviceSerialNumber();

                            // A serial longer than three characters must be letters and digits
                            // only; a shorter one is accepted as it is.
                            if (SrNoStr.length() > 3) {
                                if (SrNoStr.matches("^*[a-zA-Z0-9]*") == false) {
                                    SrNoChekOK = false;
                                }
                            }

                            // Either a failed key read or a malformed serial forces a full
                            // reconnect: driver disconnect, close, a 100 ms pause, reopen, reclaim
                            // and reconnect, with 203 on any failure along the way.
                            if ((KeychekOK == false) || (SrNoChekOK == false)) {
                                if (SrNoChekOK == false) {
                                    // A malformed serial is replaced with "BK" followed by six
                                    // digits of month, day and hour, 8 characters in all; it is
                                    // copied into a 16-byte buffer, zero padded and written to the
                                    // device, and SrNoStr keeps this new value for the result.
                                    SimpleDateFormat sdf = new SimpleDateFormat("MMddHH", Locale.UK);
                                    Date currentTime = new Date();
                                    SrNoStr = "BK" + sdf.format(currentTime);
                                    byte[] SrNoBuff = SrNoStr.getBytes("UTF-8");
                                    pak = new byte[16];
                                    int inx = 0;
                                    for (; inx < SrNoBuff.length && inx < 8; inx++) {
                                        pak[inx] = SrNoBuff[inx];
                                    }
                                    for (; inx < 16; inx++) {
                                        pak[inx] = 0x00;
                                    }
                                    FP.SetSerialNumber(pak);
                                }
                                FP.DisconnectCaptureDriver(usbConn, usbIf);
                                usbConn.close();
                                Thread.sleep(100);
                                usbConn = null;
                                usbIf = usb_Dev.getInterface(0);
                                usbConn = manager.openDevice(usb_Dev);
                                if (usbConn.getFileDescriptor() == -1) {
                                    res.setResult(false);
                                    res.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                                    return res;
                                }
                                usbConn.releaseInterface(usbIf);
                                usbConn.claimInterface(usbIf, true);
                                // The driver is disconnected once more just before
                                // ConnectCaptureDriver2, so the connect starts from a disconnected
                                // driver.
                                FP.DisconnectCaptureDriver(usbConn, usbIf);
                                if (FP.ConnectCaptureDriver2(usbConn, USBDEV) < 0) {
                                    FP.DisconnectCaptureDriver(usbConn, usbIf);
                                    res.setResult(false);
                                    res.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                                    return res;
                                }
                            }
                        }
                    } else {
                        // The non-telecom path has no key check; the DeviceKey argument is not
                        // used here.
                        FM220_Connect_Status = FP.ConnectCaptureDriver(usbConn, USBDEV);
                        if (FM220_Connect_Status < 0) {
                            FP.DisconnectCaptureDriver(usbConn, usbIf);
                            res.setResult(false);
                            res.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                            return res;
                        }
                        SrNoStr = GetDeviceSerialNumber();
                        if (SrNoStr == null)
                            SrNoStr = GetDeviceSerialNumber();
                    }

                    // Only a fully successful run sets initSuccess, which both capture methods
                    // require, and the serial stored here is the one their results carry.
                    initSuccess = true;
                    CaptureProgress = false;
                    stopCapture = false;
                    DeviceSerailNo = SrNoStr;
                    res.setSerialNo(SrNoStr);
                    res.setResult(true);
                    res.setError("");
                }
            }
        } catch (Exception ex) {
            res.setResult(false);
            res.setError("Exception:-" + ex.getMessage());
        }
        return res;
    }

    /**
     * The three registration methods pass straight to FP and return its value; none of them checks
     * initSuccess.
     */
    public int SetRegistration(int value) {
        return FP.SetRegistration(value);
    }


    public boolean GetRegistration(int value) {
        return FP.GetRegistration(value);
    }

    public int ResetRegistration(int value) {
        return FP.ResetRegistration(value);
    }

    /**
     * Reads the 16-byte serial field, rereading once when any of the first four bytes is zero, and
     * keeps at most nine characters.
     */
    private String GetDeviceSerialNumber() throws UnsupportedEncodingException {
        byte srno[] = new byte[0x0010];
        FP.GetSerialNumber(srno);
        for (int k = 0; k < 4; k++) {
            if (srno[k] == 0) {
                FP.GetSerialNumber(srno);
                break;
            }
        }
        // Bytes 9 to 15 are zeroed, so only bytes 0 to 8 can carry text.
        for (int j = 15; j >= 9; j--) srno[j] = 0;

        // A last character that isn't a digit is dropped, and then the one before it too if it
        // also isn't a digit; for example bytes "AB12345XY" become "AB12345", while "AB1234567"
        // stays whole.
        if (srno[8] > '9' || srno[8] < '0') {
            srno[8] = 0;
            if (srno[7] > '9' || srno[7] < '0') {
                srno[7] = 0;
            }
        }
        // String.trim removes the zero bytes left at the ends, since it strips every character up
        // to the space character.
        return new String(srno, "UTF-8").trim();
    }

    /**
     * Only sets the flag; the running capture sees it after its current FP.Capture call and then
     * reports through the callback as usual.
     */
    public void stopCaptureFM220() {
        stopCapture = true;
    }

    public boolean FM220Initialized() {
        return initSuccess;
    }

    public boolean FM220isTelecom() {
        return TelecomDevice;
    }

    /**
     * Clears initSuccess and sets stopCapture so any running loop ends, then waits for
     * CaptureProgress to drop before disconnecting the driver and closing the connection.
     * Exceptions from either step, including a close on a connection that was never opened, are
     * caught and dropped.
     */
    public void unInitFM220() {
        try {
            stopCapture = true;
            DeviceSerailNo = "";
            initSuccess = false;

            // The first pause gives a running loop time to see the flags; the wait then holds
            // until the capture thread clears CaptureProgress, which it does only after its own
            // 100 ms pause.
            Thread.sleep(150);
            while (CaptureProgress) {
                Thread.sleep(50);
            }
            Thread.sleep(150);

            // The driver is disconnected only once no capture thread is marked as running.
            FP.DisconnectCaptureDriver(usbConn, usbIf);
        } catch (Exception e) {
            e.getMessage();
        }
        try {
            usbConn.close();
        } catch (Exception e) {
            e.getMessage();
        }
    }


    /** Marks a capture as running, unless one already is; check and mark are one step. */
    private synchronized boolean claimCapture() {
        if (CaptureProgress) {
            return false;
        }
        CaptureProgress = true;
        return true;
    }

    /**
     * Captures a fingerprint without preview or text messages.
     *
     * @param nfiqT highest accepted NFIQ value
     */
    public void CaptureFM220(int nfiqT) {
        CaptureFM220(nfiqT, false, false);
    }

    /**
     * Runs one capture on a new thread and returns at once; results come only through
     * FM220_Interface. ScannerProgressFM220 gets each pass's hint text and, with preview, an
     * image, while ScanCompleteFM220 gets the final result, including the 501 and 502 refusals.
     */
    public void CaptureFM220(int nfiqT, boolean textMessage, boolean preview) {
        new Thread() {
            @Override
            public void run() {
                super.run();

                int rtn = -1;

                // Without preview each pass is shorter, so this capture allows 1.5 times the passes;
                // the stored timeout stays as set.
                int TimeOut_passes = TimeOut_value;
                if (!preview) {
                    TimeOut_passes = (int) (TimeOut_value * 1.5);
                }
                fm220_Capture_Result res = new fm220_Capture_Result();
                res.setResult(false);
                res.setSerialNo("");

                try {
                    if (!initSuccess) {
                        res.setError("501 :- FM220 not initialised!");
                        FM220_Interface.ScanCompleteFM220(res);
                    } else if (!claimCapture()) {
                        res.setError("502 :- Capturing Finger. This call is ignored!");
                        FM220_Interface.ScanCompleteFM220(res);
                    } else {
                        String CaptureResult = "Place Finger.";

                        if (preview || textMessage) {
                            FM220_Interface.ScannerProgressFM220(preview, null, textMessage, CaptureResult);
                        }
                        // Cleared here so a stop requested before this capture began doesn't end
                        // it.
                        stopCapture = false;
                        int TimeOut_Counter = 0;
                        int CaptureOk = 0;
                        System.gc();
                        Thread.sleep(50);
                        // Each pass calls FP.Capture once; a zero return is a finished capture
                        // whose quality decides whether to try again.
                        while (initSuccess && (!stopCapture)) {

                            rtn = FP.Capture();
                            if ((initSuccess && (!stopCapture)) && (rtn == 0)) {
                                NFIQ = FP.GetNFIQ();
                                // && binds tighter than ||, so NFIQ 0 always retries while a value
                                // above nfiqT retries only while CaptureOk is at most 4. With
                                // nfiqT 3 and every frame scoring 4, five frames are retried and
                                // the sixth is accepted, leaving rtn at 0.
                                if ((NFIQ == 0) || (NFIQ > nfiqT) && (CaptureOk <= 4)) {
                                    CaptureResult = "Improving quality..";
                                    CaptureOk++;
                                } else break;
                            }
                            // A -2 from FP.Capture is treated as losing the device: initSuccess is
                            // cleared, so later captures get 501 until InitScannerFM220 succeeds
                            // again.
                            if ((rtn == -2) || (initSuccess == false)) {
                                initSuccess = false;
                                break;
                            }
                            // TimeOut_passes counts loop passes, not seconds. Each pass adds at
                            // least 30 ms of sleep to the time spent in FP.Capture.
                            if (TimeOut_Counter > TimeOut_passes) {
                                break;
                            }
                            // The counter is checked before this increment, so a timeout ends the
                            // loop on pass TimeOut_passes + 2; the default 40 without preview
                            // gives 60 passes, so the break comes on pass 62.
                            TimeOut_Counter++;

                            Bitmap argb8888 = null;

                            // Non-zero returns carry position and quality hints that
                            // decodeCaptureResult turns into text; a zero return keeps the
                            // previous text or "Improving quality..".
                            if ((rtn != 0)) {
                                CaptureResult = decodeCaptureResult(rtn);
                            }

                            if ((initSuccess && (!stopCapture)) && (preview)) {

                                // The buffer must hold a complete encoded image for BitmapFactory;
                                // a failed decode only changes the text, and the frame is still
                                // sent as null.
                                FP.GetImageBuffer(bMapArray);
                                argb8888 = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                                if (null == argb8888) {
                                    CaptureResult = CaptureResult + "Bitmap not create";
                                } else {
                                    CaptureResult = CaptureResult + "";
                                }
                            } else {
                                // Without preview the pass still waits 10 ms, and the text sent to
                                // ScannerProgressFM220 ends with "Bitmap can't create".
                                Thread.sleep(10);
                                argb8888 = null;
                                CaptureResult = CaptureResult + "Bitmap can't create";
                            }
                            if (preview || textMessage) {
                                FM220_Interface.ScannerProgressFM220(preview, argb8888, textMessage, CaptureResult);
                            }
                            Thread.sleep(20);
                            if ((initSuccess == false) || (stopCapture == true)) {
                                rtn = -2;
                                break;
                            }
                        }
                        // The last frame is fetched even after a timeout, so a failed result still
                        // carries an image; after a stop or device loss the image is null.
                        Bitmap argb8888 = null;
                        if ((initSuccess && (!stopCapture))) {
                            FP.GetImageBuffer(bMapArray);
                            argb8888 = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                        }
                        // GetTemplate fills a 512-byte buffer whose bytes 10 and 11 hold the
                        // template length, high byte first.
                        byte minu_code[] = new byte[512];
                        byte ISO_code[] = null;
                        if ((initSuccess && (!stopCapture)) && (rtn == 0)) {
                            FP.GetTemplate(minu_code);
                            NFIQ = FP.GetNFIQ();

                            int i_msb = minu_code[10];
                            int i_lsb = minu_code[11];
                            if (i_lsb < 0) {
                                i_lsb = i_lsb + 256;
                            }
                            if (i_msb < 0) {
                                i_lsb = i_lsb + 256;
                            }
                            // For example bytes 0x01 and 0x2C give 1 * 256 + 44 = 300, and the
                            // first 300 bytes become the template; a length over 512 makes
                            // arraycopy throw, which ends in the "Exception :-" result.
                            int FPTemplateSize = i_msb * 256 + i_lsb;

                            ISO_code = new byte[FPTemplateSize];
                            System.arraycopy(minu_code, 0, ISO_code, 0, FPTemplateSize);
                            CaptureResult = "Success";
                        } else {
                            // After stopCaptureFM220 alone initSuccess is still true, so the text
                            // is "Capture fail or Timeout."; "Aborted.." appears only when
                            // initSuccess was cleared and stopCapture set, as unInitFM220 does,
                            // and a -2 return alone gives "Pl check device".
                            if (initSuccess)
                                CaptureResult = "Capture fail or Timeout.";
                            else if (stopCapture)
                                CaptureResult = "Aborted..";
                            else CaptureResult = "Pl check device";
                        }

                        if (preview || textMessage) {
                            FM220_Interface.ScannerProgressFM220(preview, argb8888, textMessage, CaptureResult);
                        }

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // CaptureProgress is cleared after the 100 ms pause and before the final
                        // callback, so a new capture may be started from inside ScanCompleteFM220.
                        CaptureProgress = false;
                        if (initSuccess)
                            res.setSerialNo(DeviceSerailNo);
                        else res.setSerialNo("");
                        // No template means failure: the error is "500 :- " plus the last text,
                        // and the image, if any, is still passed on.
                        if (ISO_code == null) {
                            res.setNFIQ(0);
                            res.setScanImage(argb8888);
                            res.setISO_Template(null);
                            res.setResult(false);
                            res.setError("500 :- " + CaptureResult);
                            FM220_Interface.ScanCompleteFM220(res);
                            return;
                        }
                        // A copy, since the next capture fills the shared image buffer again.
                        byte[] sendfp = bMapArray.clone();
                        // Only a successful capture fills NFIQ, the template and the raw buffer
                        // copy.
                        res.setNFIQ(NFIQ);
                        res.setScanImage(argb8888);
                        res.setISO_Template(ISO_code);
                        res.setResult(true);
                        res.setFPArray(sendfp);
                        res.setError("");
                        FM220_Interface.ScanCompleteFM220(res);
                    }

                } catch (Exception e) {
                    // Any exception in the try, including one thrown by a callback, clears
                    // CaptureProgress so later captures aren't refused with 502.
                    CaptureProgress = false;

                    res.setSerialNo("");
                    res.setNFIQ(0);
                    res.setScanImage(null);
                    res.setISO_Template(null);
                    res.setResult(false);
                    res.setError("Exception :- " + e.getMessage());

                    FM220_Interface.ScanCompleteFM220(res);

                } finally {
                    System.gc();
                }
            }
        }.start();
    }

    /**
     * Captures a finger on a new thread and compares its template with temp through
     * FP.ISOminutiaMatch360Ex. Unlike CaptureFM220 it ignores Settimeout and reports the outcome
     * through ScanMatchFM220, though the 501 and 502 refusals still go to ScanCompleteFM220.
     */
    public void MatchFM220(int nfiqT, boolean textMessage, boolean preview, byte[] temp) {

        try {
            // This outer try only catches a failure to start the thread; errors inside run are
            // handled by the inner catch.
            new Thread() {
                @Override
                public void run() {
                    super.run();

                    fm220_Capture_Result res = new fm220_Capture_Result();
                    res.setResult(false);
                    res.setSerialNo("");

                    try {
                        if (!initSuccess) {
                            res.setError("501 :- FM220 not initialised!");
                            FM220_Interface.ScanCompleteFM220(res);
                        } else if (!claimCapture()) {
                            res.setError("502 :- Capturing Finger. This call is ignored!");
                            FM220_Interface.ScanCompleteFM220(res);
                        } else {
                            String CaptureResult = "Place Finger.";

                            if (preview || textMessage) {
                                FM220_Interface.ScannerProgressFM220(preview, null, textMessage, CaptureResult);
                            }
                            stopCapture = false;
                            int TimeOut_Counter = 0;
                            int rtn = -1;
                            int CaptureOk = 0;
                            System.gc();
                            Thread.sleep(50);
                            while (initSuccess && (!stopCapture)) {

                                // Acceptance is checked before this frame's own score is read:
                                // with every frame scoring within nfiqT, the first two raise
                                // CaptureOk to 2 and the third zero return ends the loop whatever
                                // its score.
                                rtn = FP.Capture();
                                if ((rtn == 0) && (CaptureOk >= 2))    // stop on a successful capture once two good-quality images were seen
                                    break;

                                if ((rtn == -2) || (initSuccess == false)) {
                                    initSuccess = false;
                                    break;
                                }
                                // The limit is fixed at 40, so up to 42 FP.Capture calls run
                                // before a timeout.
                                if (TimeOut_Counter > 40) {
                                    break;
                                }
                                TimeOut_Counter++;
                                //****************************************************************************
                                //This part of the code will show preview of the fingerprint scan on the screen.
                                //The preview is useful to assist the user during scanning
                                Bitmap argb8888 = null;
                                // Unlike CaptureFM220, a failed decode here leaves the hint text
                                // unchanged.
                                if ((initSuccess && (!stopCapture)) && (preview)) {
                                    FP.GetImageBuffer(bMapArray);
                                    argb8888 = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                                } else {
                                    Thread.sleep(10);
                                }
                                //****************************************************************************//

                                //****************************************************************************
                                //This part of the code will update the scanning instructions e.g. 'Place Finger.'
                                //for user guidance
                                CaptureResult = decodeCaptureResult(rtn);
                                //****************************************************************************//

                                if ((initSuccess && (!stopCapture)) && (rtn == 0)) {
                                    // A zero return decodes to "Pl Wait.." above and is replaced
                                    // only when the score is 0 or above nfiqT; only scores from 1
                                    // to nfiqT count toward CaptureOk.
                                    NFIQ = FP.GetNFIQ();
                                    if ((NFIQ == 0) || (NFIQ > nfiqT))
                                        CaptureResult = "Improving quality..";
                                    if ((NFIQ != 0) && (NFIQ <= nfiqT))
                                        CaptureOk++;
                                }

                                if (preview || textMessage)
                                    FM220_Interface.ScannerProgressFM220(preview, argb8888, textMessage, CaptureResult);

                                Thread.sleep(20);
                                if ((initSuccess == false) || (stopCapture == true)) {
                                    rtn = -2;
                                    break;
                                }
                            }
                            Bitmap argb8888 = null;
                            if ((initSuccess && (!stopCapture))) {
                                FP.GetImageBuffer(bMapArray);
                                argb8888 = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                            }
                            byte minu_code[] = new byte[512];
                            byte ISO_code[] = null;
                            if ((initSuccess && (!stopCapture)) && (rtn == 0)) {
                                FP.GetTemplate(minu_code);
                                NFIQ = FP.GetNFIQ();

                                int i_msb = minu_code[10];
                                int i_lsb = minu_code[11];
                                if (i_lsb < 0) {
                                    i_lsb = i_lsb + 256;
                                }
                                if (i_msb < 0) {
                                    i_lsb = i_lsb + 256;
                                }
                                int FPTemplateSize = i_msb * 256 + i_lsb;

                                ISO_code = new byte[FPTemplateSize];
                                System.arraycopy(minu_code, 0, ISO_code, 0, FPTemplateSize);
                                CaptureResult = "Success";
                            } else {
                                if (initSuccess)
                                    CaptureResult = "Capture fail or Timeout.";
                                else if (stopCapture)
                                    CaptureResult = "Aborted..";
                                else
                                    CaptureResult = "Pl check device";
                            }
                            if (preview || textMessage)
                                FM220_Interface.ScannerProgressFM220(preview, argb8888, textMessage, CaptureResult);

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            CaptureProgress = false;
                            if (initSuccess)
                                res.setSerialNo(DeviceSerailNo);
                            else res.setSerialNo("");

                            // With a template the outcome is a match or "Please put right finger";
                            // neither branch puts the captured template on the result.
                            if (ISO_code != null) {
                                // A result of zero or more counts as a match; the stored template
                                // goes first, then the new capture.
                                int rtnf = FP.ISOminutiaMatch360Ex(temp, ISO_code);
                                if (rtnf >= 0) {
                                    res.setNFIQ(NFIQ);
                                    res.setScanImage(argb8888);
                                    res.setResult(true);
                                    res.setError("");
                                    FM220_Interface.ScanMatchFM220(res);
                                }
                                else {
                                    CaptureResult="Please put right finger";
                                    res.setNFIQ(0);
                                    res.setScanImage(argb8888);
                                    res.setResult(false);
                                    res.setError(CaptureResult);
                                    FM220_Interface.ScanMatchFM220(res);
                                }
                            } else {
                                res.setNFIQ(0);
                                res.setScanImage(argb8888);
                                res.setISO_Template(null);
                                res.setResult(false);
                                res.setError("500 :- " + CaptureResult);
                                FM220_Interface.ScanMatchFM220(res);
                            }
                        }

                    } catch (Exception e) {
                        CaptureProgress = false;

                        res.setSerialNo("");
                        res.setNFIQ(0);
                        res.setScanImage(null);
                        res.setISO_Template(null);
                        res.setResult(false);
                        res.setError("Exception :- " + e.getMessage());

                        FM220_Interface.ScanMatchFM220(res);

                    } finally {
                        System.gc();
                    }

                }
            }.start();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Compares two ISO templates without using the scanner; null input or an exception from the
     * library gives false, and a library result of zero or more gives true.
     */
    public boolean MatchFM220(byte[] fingerTemplate, byte[] sampleTemplate) {

        boolean matched = false;

        if(fingerTemplate == null || sampleTemplate == null) {
            System.gc();
            return matched;
        }

        try {
            int rtn = FP.ISOminutiaMatch360Ex(fingerTemplate, sampleTemplate);
            if (rtn >= 0) {
                matched = true;
            }
        } catch (Exception e) {
            // a failing match call counts as no match
        }
        finally {
            System.gc();
        }
        return matched;
    }

    /**
     * The same comparison for Base64 text decoded with Base64.DEFAULT; input that fails to decode
     * ends as false, with the stack trace printed.
     */
    public boolean MatchFM220String(String firstString, String secondString) {
        boolean matched = false;

        try {
            byte[] firstTemp = Base64.decode(firstString, Base64.DEFAULT);
            byte[] secondTemp = Base64.decode(secondString, Base64.DEFAULT);

            if(firstTemp == null || secondTemp == null)
                return matched;

            int rtn = FP.ISOminutiaMatch360Ex(firstTemp, secondTemp);

            if (rtn >= 0) {
                matched = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return matched;
    }


    /**
     * Values under 10 are raised to 10 and stored doubled, so Settimeout(25) stores 50 passes,
     * which CaptureFM220 without preview raises to 75; MatchFM220 doesn't use it.
     */
    public void Settimeout(int value) {
        if (value <10)value =10;
        try {
            TimeOut_value=value*2;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Halves the stored pass count, so it returns the value Settimeout kept after the clamp, or 20
     * before any call.
     */
    public int Gettimeout() {
        return TimeOut_value/2;
    }


    /**
     * Builds user guidance from a capture return by reading two bit fields separately: the bits in
     * 0x2F00 give the finger position and those in 0x00E0 the contact quality, and the quality
     * text is appended to the position text.
     */
    private String decodeCaptureResult(int result){
        String HelpMessage = "";
        //*********************Finger position decoding************
        switch (result & 0x2F00) {
            // Any position value without a case, such as 0x0300, leaves the text empty.
            case 0x000:
                break;
            case 0x0100:        // move up
                HelpMessage = "Move UP..  Too down";
                break;
            case 0x0200:        // move down
                HelpMessage = "Move down..  Too Up";
                break;
            case 0x0400:        // move left
                HelpMessage = "Move finger to Left";
                break;
            case 0x0500:        // move up - left
                HelpMessage = "Move finger to Top-Left";
                break;
            case 0x0600:        // move down -left
                HelpMessage = "Move finger to Bottom-Left";
                break;
            case 0x0800:        // move right
                HelpMessage = "Move Finger to Right";
                break;
            case 0x0900:        // move up- right
                HelpMessage = "Move Finger to Top-Right";
                break;
            case 0x0A00:        // move down -right
                HelpMessage = "Move Finger to Bottom-Right";
                break;
            case 0x2000:
                HelpMessage = "Pl place Finger";
                break;

        }

        //*********************************************************
        //*****************Finger Quality Decoding****************
        switch (result & 0x00e0) {

            // For example 0x0940 masks to position 0x0900 and quality 0x0040, giving "Move Finger
            // to Top-Right \n Press Hard or Moist finger"; a quality hint on its own starts with "
            // \n ".
            case 0x0020:
                HelpMessage = HelpMessage + " \n Press Lightly or wipe finger";
                break;
            case 0x0040:
                HelpMessage += " \n Press Hard or Moist finger";
                break;
            case 0x0060:
                HelpMessage += " \n Press Hard ";
                break;
            case 0x0080:
                HelpMessage += " \n Clean Finger ";
                break;
        }
        //**************************************************************
        if (HelpMessage.length() == 0) {
            // Used whenever neither field matched a case, including for a return of 0.
            HelpMessage = "Pl Wait..";
        }
        return HelpMessage;
    }

}
