/*
 * Static state links the calls: ConnectCaptureDriver sets the connected device that Capture,
 * GetSerialNumber and SetSerialNumber need, written serial numbers are kept per device name, and
 * registration flags live in one shared set.
 */
package com.startek.fingerprint.library;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the scanner's native library: it is a device, so this plays one FM220 on the USB
 * connection it is given. The finger on the glass is the 8-bit grayscale BMP named by the system
 * property fm220.finger; not set, or no such file, means no finger. A template is the ISO-style
 * header with its length in bytes 10 and 11, followed by a digest of the image. The scanner holds
 * no pre-allocated key.
 */
public class FP {
    private static final int PLACE_FINGER = 0x2000;
    private static UsbDevice connected;
    private static final Map<String, String> serials = new HashMap<>();
    private static final Set<Integer> registrations = new HashSet<>();

    public static void SetFPLibraryPath(String path) {
    }

    public static void InitialSDK() {
    }

    public static synchronized int ConnectCaptureDriver(UsbDeviceConnection conn, UsbDevice dev) {
        if (conn == null || conn.getFileDescriptor() == -1 || dev == null || dev.getVendorId() != 3018) {
            return -1;
        }
        connected = dev;
        return 0;
    }

    public static int ConnectCaptureDriver2(UsbDeviceConnection conn, UsbDevice dev) {
        return ConnectCaptureDriver(conn, dev);
    }

    public static synchronized void DisconnectCaptureDriver(UsbDeviceConnection conn, UsbInterface intf) {
        connected = null;
    }

    public static void GetPreAllocatedKey(byte[] key) {
    }

    public static synchronized void GetSerialNumber(byte[] buf) {
        if (connected == null) {
            return;
        }
        String serial = serials.containsKey(connected.getDeviceName())
                ? serials.get(connected.getDeviceName()) : connected.getSerialNumber();
        byte[] b = serial == null ? new byte[0] : serial.getBytes(StandardCharsets.US_ASCII);
        Arrays.fill(buf, (byte) 0);
        System.arraycopy(b, 0, buf, 0, Math.min(b.length, buf.length));
    }

    public static synchronized void SetSerialNumber(byte[] buf) {
        int end = 0;
        while (end < buf.length && buf[end] != 0) {
            end++;
        }
        if (connected != null) {
            serials.put(connected.getDeviceName(), new String(buf, 0, end, StandardCharsets.US_ASCII));
        }
    }

    private static byte[] finger() {
        String path = System.getProperty("fm220.finger");
        try {
            return path == null ? null : Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    public static synchronized int Capture() {
        if (connected == null) {
            return -2;
        }
        return finger() != null ? 0 : PLACE_FINGER;
    }

    public static int GetNFIQ() {
        return finger() != null ? 1 : 0;
    }

    public static void GetImageBuffer(byte[] buf) {
        byte[] image = finger();
        if (image != null) {
            System.arraycopy(image, 0, buf, 0, Math.min(image.length, buf.length));
        }
    }

    public static void GetTemplate(byte[] buf) {
        byte[] image = finger();
        if (image == null) {
            return;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(image);
            byte[] head = "FMR\0 20\0".getBytes(StandardCharsets.US_ASCII);
            int length = 12 + digest.length;
            System.arraycopy(head, 0, buf, 0, head.length);
            buf[10] = (byte) (length >> 8);
            buf[11] = (byte) length;
            System.arraycopy(digest, 0, buf, 12, digest.length);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int ISOminutiaMatch360Ex(byte[] a, byte[] b) {
        return Arrays.equals(a, b) ? 0 : -1;
    }

    public static synchronized int SetRegistration(int value) {
        registrations.add(value);
        return 0;
    }

    public static synchronized boolean GetRegistration(int value) {
        return registrations.contains(value);
    }

    public static synchronized int ResetRegistration(int value) {
        registrations.remove(value);
        return 0;
    }
}
