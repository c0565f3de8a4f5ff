/*
 * Runs as a sticky Android service that finds a USB fingerprint scanner, gets USB permission for
 * it and initializes it through the SDK object in FM220SDK. Setup happens in onCreate(Bundle),
 * which registers mUsbReceiver for permission, attach and detach broadcasts. It also picks the SDK
 * mode from the first matching device and stores that mode in shared preferences. Later broadcasts
 * go through the receiver, which initializes or shuts down the scanner, while each start command
 * hands its intent to onNewIntent. Scanner callbacks run on the Cordova thread pool, and progress
 * is written through DebugLogger.
 */
package serialreader;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.webkit.WebView;
import android.widget.Toast;

import com.pritetec.access_computech_fm220_sdk.FM220_Scanner_Interface;
import com.pritetec.access_computech_fm220_sdk.acpl_FM220_SDK;
import com.pritetec.access_computech_fm220_sdk.fm220_Capture_Result;
import com.pritetec.access_computech_fm220_sdk.fm220_Init_Result;
import com.newline.KohinoorCredit.MainActivity;
import com.newline.KohinoorCredit.R;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.dialogs.DebugLogger;

public class MyService extends IntentService implements FM220_Scanner_Interface {
    MediaPlayer myPlayer = null;
    public CordovaInterface cordova;
    public CordovaWebView webView;
    private static final int NOTIFICATION_ID = -574543954;
    WebView webviewer;
    private UsbManager manager;
    private UsbDevice usb_Dev;

    /**
     * Broadcast sent back when the user answers a permission request. It is built in
     * onCreate(Bundle) and rebuilt on every broadcast the receiver handles.
     */
    private PendingIntent mPermissionIntent;
    /**
     * The same string is the action of mPermissionIntent and of the receiver's filter, so the
     * permission answer arrives at mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.access.testappfm220.USB_PERMISSION";
    /**
     * Assigned on every path through onCreate(Bundle): in the device loop, or at the end when no
     * scanner matched. The receiver calls it without a null check.
     */
    private acpl_FM220_SDK FM220SDK;
    private static final String Telecom_Device_Key = "";
    private byte[] t1;
    private byte[] t2;

    public MyService() {
        // The name only labels the worker thread. That thread gets no work, because onStartCommand
        // below does not pass intents to the superclass.
        super("Worker");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public int onStartCommand(Intent intent, int flags, int startId) {
        onNewIntent(intent);
        if (isNetworkConnected()) {
            invokeWS(intent);
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        // The framework's no-argument callback forwards to the Bundle overload, where all scanner
        // setup lives. The null argument is never read there.
        super.onCreate();
        onCreate(null);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate(Bundle), so the service context does
        // not keep the receiver after the service ends.
        super.onDestroy();
        unregisterReceiver(mUsbReceiver);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    public void invokeWS(Intent intent) {


    }

    /**
     * Posts a notification with the default notification sound; it clears itself when tapped and
     * opens MainActivity. The fixed id 0 makes each call replace the previous notification.
     * FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and refreshes its extras.
     */
    private void addNotification(Intent notificationIntent1, String Title, String text) {

        Context context = getApplicationContext();
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle(Title)
                .setContentText(text)
                .setSound(soundUri)
                .setAutoCancel(true);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(0, builder.build());

    }

    /**
     * Looks up the drawable named icon in the app's own package by name. getIdentifier returns 0
     * when no such resource exists.
     */
    private int getIconResId() {
        Context context = getApplicationContext();
        Resources res = context.getResources();
        String pkgName = context.getPackageName();

        return res.getIdentifier("icon", "drawable", pkgName);
    }

    // check network connection
    private boolean isNetworkConnected() {
        // True whenever the system reports an active network; whether that network is actually
        // connected is not checked.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }

    //Check Internet Connectivity
    public boolean isInternetAvailable() {
        // Resolves a host name through DNS: any resolved address counts as available, and an
        // unresolvable name as unavailable. The lookup blocks, so it must not be called on the
        // main thread.
        try {
            InetAddress ipAddr = InetAddress.getByName("status.example");
            return !ipAddr.getHostAddress().equals("");

        } catch (UnknownHostException e) {
            return false;
        }

    }

    /**
     * Handles three actions in one method. Detach shuts the scanner down, a permission answer
     * initializes it, and attach either requests permission or initializes at once. It runs on the
     * main thread, because it is registered without a handler.
     */
    public final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            DebugLogger.WriteToFile("start my service receiver");
            // Refreshes manager and mPermissionIntent from the receiving context on every
            // broadcast. A failure here is only logged, and the code below goes on with the
            // previous values.
            try {
                manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                Intent piIntent = new Intent(ACTION_USB_PERMISSION);


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    piIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                mPermissionIntent = PendingIntent.getBroadcast(context, 1, piIntent, 0);
            } catch (Exception ex) {
                DebugLogger.WriteToFile(ex.getMessage());
            }
            String action = intent.getAction();

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                int pid = device.getProductId();
                int vid = device.getVendorId();
                // Only the two scanner product ids under vendor id 3018 are acted on; other
                // devices that detach are ignored.
                if ((pid == 33317 || pid == 33312) && vid == 3018) {
                    //Stop capturing and uninitialize the scanner
                    FM220SDK.stopCaptureFM220();
                    FM220SDK.unInitFM220();

                    // Clearing the remembered device lets onNewIntent consider a newly attached
                    // scanner again.
                    usb_Dev = null;
                    DebugLogger.WriteToFile("FM220 disconnected");
                }
            }

            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the receiver object itself, so the permission and attach branches never
                // initialize the scanner at the same time.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // EXTRA_PERMISSION_GRANTED defaults to false, so a broadcast without it is
                    // treated as a refusal.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            int pid = device.getProductId();
                            int vid = device.getVendorId();
                            if ((pid == 33317 || pid == 33312) && vid == 3018) {
                                // Initialization runs only after a grant. The result carries
                                // either the serial number, which is logged, or an error text.
                                fm220_Init_Result res = FM220SDK.InitScannerFM220(manager, device, Telecom_Device_Key);
                                if (res.getResult()) {
                                    DebugLogger.WriteToFile("FM220 ready." + " " + res.getSerialNo());
                                } else {
                                    DebugLogger.WriteToFile("Error :-" + res.getError());

                                }
                            }
                        }
                    } else {
                        DebugLogger.WriteToFile("User Blocked USB connection");
                        DebugLogger.WriteToFile("FM220 ready");

                    }
                }
            }


            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (device != null) {

                        int pid = device.getProductId();
                        int vid = device.getVendorId();
                        // Example: product id 33317 while FM220isTelecom() returns false means the
                        // SDK object was built for the other type, so the user is told to restart;
                        // 33312 with true is the mirror case. Either way, the code still goes on
                        // to request permission or initialize.
                        if (pid == 33317 && vid == 3018 && !FM220SDK.FM220isTelecom()) {
                            Toast.makeText(context, "Wrong device type application restart required!", Toast.LENGTH_LONG).show();
                        }
                        if (pid == 33312 && vid == 3018 && FM220SDK.FM220isTelecom()) {
                            Toast.makeText(context, "Wrong device type application restart required!", Toast.LENGTH_LONG).show();
                        }

                        if ((pid == 33317 || pid == 33312) && vid == 3018) {
                            // Without permission, the request is asynchronous and its answer comes
                            // back later through the ACTION_USB_PERMISSION branch above. With
                            // permission, the scanner is initialized immediately.
                            if (!manager.hasPermission(device)) {
                                DebugLogger.WriteToFile("FM220 requesting permission");
                                manager.requestPermission(device, mPermissionIntent);
                            } else {
                                fm220_Init_Result res = FM220SDK.InitScannerFM220(manager, device, Telecom_Device_Key);


                                if (res.getResult()) {
                                    DebugLogger.WriteToFile("FM220 ready." + " " + res.getSerialNo());
                                } else {
                                    DebugLogger.WriteToFile("Error :-" + res.getError());
                                }
                            }
                        }
                    }
                }
            }

        }
    };

    @Override
    public void ScannerProgressFM220(boolean DisplayImage, Bitmap ScanImage, boolean DisplayText, final String statusMessage) {
        // SDK callbacks are moved onto the Cordova thread pool, so cordova must be assigned before
        // the scanner reports. The Runnable captures the flags it checks.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (DisplayText) {

                }
                if (DisplayImage) {
                }
            }
        });

    }

    @Override
    public void ScanCompleteFM220(fm220_Capture_Result result) {
        // Same thread-pool hand-off as ScannerProgressFM220, which relies on cordova in the same
        // way.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    @Override
    public void ScanMatchFM220(fm220_Capture_Result _result) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Setup runs in a fixed order. The permission intent comes first so the requests below can use
     * it. Receiver registration follows, and the scan of connected devices comes last.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    protected void onCreate(Bundle savedInstanceState) {
        //Initialise and connect the FM220 device
        DebugLogger.WriteToFile("create myservice");
        SharedPreferences sp = getSharedPreferences("last_FM220_type", Context.MODE_PRIVATE);
        // Scanner type remembered from the last run, true when nothing is stored yet. It decides
        // the SDK mode when no matching device is connected.
        boolean oldDevType = sp.getBoolean("FM220type", true);

        manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        Intent piIntent = new Intent(ACTION_USB_PERMISSION);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            piIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Request code 1 with flags 0. The receiver later builds an identical PendingIntent from
        // its own context.
        mPermissionIntent = PendingIntent.getBroadcast(getBaseContext(), 1, piIntent, 0);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // The receiver is registered with the service context. onDestroy unregisters it.
        registerReceiver(mUsbReceiver, filter);

        UsbDevice device = null;
        // A new SDK object is created for each device visited. The loop stops at the first
        // matching scanner, so that device's object is the one kept.
        for (UsbDevice mdevice : manager.getDeviceList().values()) {
            int pid = mdevice.getProductId();
            int vid = mdevice.getVendorId();
            boolean devType;
            // Worked example: with the stored type true and a device with product id 33312,
            // devType becomes false. Since that differs, false is saved, and a later start with no
            // scanner attached builds the SDK with false.
            if (pid == 33317 && vid == 3018) {
                FM220SDK = new acpl_FM220_SDK(getApplicationContext(), this, true);
                devType = true;
            } else if (pid == 33312 && vid == 3018) {
                FM220SDK = new acpl_FM220_SDK(getApplicationContext(), this, false);
                devType = false;
            } else {
                FM220SDK = new acpl_FM220_SDK(getApplicationContext(), this, oldDevType);
                devType = oldDevType;
            }

            if (oldDevType != devType) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("FM220type", devType);
                editor.apply();

            }

            if ((pid == 33317 || pid == 33312) && vid == 3018) {
                device = mdevice;
                // Same permission-or-initialize choice as the receiver's attach branch.
                if (!manager.hasPermission(device)) {
                    DebugLogger.WriteToFile("FM220 requesting permission");
                    manager.requestPermission(device, mPermissionIntent);
                } else {

                    Intent intent1 = new Intent(ACTION_USB_PERMISSION);
                    if (intent1 != null) {
                        if (intent1.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {

                        }
                    }
                    fm220_Init_Result res = FM220SDK.InitScannerFM220(manager, device, Telecom_Device_Key);

                    if (res.getResult() == true) {
                        DebugLogger.WriteToFile("FM220 ready." + " " + res.getSerialNo());
                    } else {
                        DebugLogger.WriteToFile("Error :-" + res.getError());

                    }
                }

                break;
            }
        }

        // No matching scanner was found, which includes an empty device list. The SDK object is
        // rebuilt in the remembered mode so the receiver has one when a scanner is attached later.
        if (device == null) {
            DebugLogger.WriteToFile("Pl connect FM220");
            FM220SDK = new acpl_FM220_SDK(getApplicationContext(), this, oldDevType);
        }
    }

    /**
     * Called from onStartCommand with each start intent. A permission request follows only for an
     * attach intent with product id 33317 while usb_Dev is null. A null intent, or one with no
     * action, throws inside the try, and the catch prints the stack trace.
     */
    protected void onNewIntent(Intent intent) {
        DebugLogger.WriteToFile("start my service intent");
        try {
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                if (usb_Dev == null) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (device != null) {
                        int pid = device.getProductId();
                        int vid = device.getVendorId();
                        if (pid == 33317 && vid == 3018) {
                            if (manager != null) {
                                if (!manager.hasPermission(device)) {
                                    DebugLogger.WriteToFile("FM220 requesting permission");
                                    manager.requestPermission(device, mPermissionIntent);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

}
