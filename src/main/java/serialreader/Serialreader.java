/*
 * Connects a Cordova web app to a USB fingerprint scanner through the FM220 SDK. execute sends
 * each JavaScript call to requestPermission, which starts a capture, or to requestmatch, which
 * compares two templates. Capture results arrive later through the SDK's callback methods. These
 * run on Cordova's thread pool and report through returnResult to the callback stored in
 * conectResponse. USB broadcasts go through callmess, which fills the static manager, device,
 * mPermissionIntent and FM220SDK fields, so both requests depend on an earlier broadcast having
 * set device.
 */
package serialreader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.pritetec.access_computech_fm220_sdk.FM220_Scanner_Interface;
import com.pritetec.access_computech_fm220_sdk.acpl_FM220_SDK;
import com.pritetec.access_computech_fm220_sdk.fm220_Capture_Result;
import com.pritetec.access_computech_fm220_sdk.fm220_Init_Result;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.dialogs.DebugLogger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the scanner interface so that the SDK calls back into this instance's progress,
 * complete and match methods.
 */
public class Serialreader extends CordovaPlugin implements FM220_Scanner_Interface {
	public static Serialreader instance = null;
	public static final String TAG = "Serialreader";
	public static String signaturedata = null;
	public static UsbManager manager = null;
	public static UsbDevice device = null;
	/**
	 * Static so the plugin and the instances that the broadcast receiver creates share one SDK
	 * object. Each request replaces it with a new one.
	 */
	private static acpl_FM220_SDK FM220SDK;
	public static final String ACTION_USB_PERMISSION = "com.aj.LabhgangaApp.USB_PERMISSION";
	public static PendingIntent mPermissionIntent;
	private static final String Telecom_Device_Key = "";
	PluginResult result;
	private static final String ACTION_REQUEST_PERMISSION = "requestPermission";
	private static final String ACTION_REQUEST_MATCH = "requestmatch";
	PluginResult.Status statusOK = PluginResult.Status.OK;
	PluginResult.Status statusERROR = PluginResult.Status.ERROR;
	/**
	 * Holds the callback of the latest request. Every later SDK callback reports to it until the
	 * next request replaces it.
	 */
	private CallbackContext conectResponse = null;
    /**
     * Holds the ISO template of the last successful capture, set in ScanCompleteFM220.
     */
    private byte[] t1; 
   private byte[] t2;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean result = false;
		Log.d(TAG, "Action: " + action);

		// Null when the first argument is missing or is not an object. requestmatch then fails on
		// getJSONArray and reports that failure through its catch.
		JSONObject arg_object = args.optJSONObject(0);
		if (ACTION_REQUEST_PERMISSION.equals(action)) {

			requestPermission(arg_object, callbackContext);
			result = true;
		} else if (ACTION_REQUEST_MATCH.equals(action)) {

			requestmatch(arg_object, callbackContext);
			result = true;
		}
		// False for any other action, which Cordova reports to JavaScript as an invalid action.
		return result;
	}

	/**
	 * @param msgId Success or Failure
	 * @param msgtext Message Description
	 * @param msgno Message No
	 * @return JSON Value
	 */
	public JSONObject resultMsg(String msgId, String msgtext, String msgno) {
		// For example, ("1", "Finger matched", "1") yields {"msgid":"1","msgtext":"Finger
		// matched","msgno":"1"}.
		JSONObject jsobj = new JSONObject();
		try {
			jsobj.put("msgid", msgId);
			jsobj.put("msgtext", msgtext);
			jsobj.put("msgno", msgno);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsobj;
	}

	/**
	 * Always sends PluginResult.Status.OK and keeps the callback open.
	 * 
	 * @param msgId Success or Failure
	 * @param msgText Message Description
	 * @param msgno Message No
	 */
	public void returnResult(PluginResult.Status status, String msgId, String msgText, String msgno) {
		// msgno tells JavaScript what msgtext holds: "4" for progress text, "3" for a Base64
		// template, and "1" for a Base64 image or match text.
		result = new PluginResult(statusOK, resultMsg(msgId, msgText, msgno));
		result.setKeepCallback(true);
		// Requires an earlier request to have stored conectResponse.
		conectResponse.sendPluginResult(result);
	}

	private void requestPermission(JSONObject opts, CallbackContext callbackContext) {
		try {

			// device must already have been set by a broadcast handled in callmess.
			if (manager.hasPermission(device)) {

				int pid = device.getProductId();
				int vid = device.getVendorId();
				DebugLogger.WriteToFile("pid" + pid);
				DebugLogger.WriteToFile("vid" + vid);
				conectResponse = callbackContext;
				Log.d("Serialreader", "onCallUSB");

				// Registers this plugin instance as the listener, so the SDK's callbacks can reach
				// conectResponse.
				FM220SDK = new acpl_FM220_SDK(cordova.getContext().getApplicationContext(), this, false);
				DebugLogger.WriteToFile("vid after");
				// The scanner must initialise before a capture. On failure the call ends with the
				// error and no capture starts.
				fm220_Init_Result res = FM220SDK.InitScannerFM220(manager, device, "");
				if (res.getResult()) {
					DebugLogger.WriteToFile("FM220 ready. " + res.getSerialNo());
				} else {
					DebugLogger.WriteToFile("Error :-" + res.getError());
					callbackContext.error("Error  " + res.getError());
					return;
				}

			    // The return value is not used. The outcome comes through ScannerProgressFM220 and
			    // ScanCompleteFM220, so the callback is left open here.
			    FM220SDK.CaptureFM220(2,true,false);
				DebugLogger.WriteToFile("Call complete");
			} else {
				// A missing permission is requested again and reported with success(), not
				// error(), so the caller must check the message text.
				DebugLogger.WriteToFile("FM220 requesting permission");
				manager.requestPermission(device, mPermissionIntent);
				callbackContext.success(" no permission");
			}

		} catch (Exception ex) {
			callbackContext.error("Error  " + ex.getMessage());
		}
	}

	private void requestmatch(JSONObject opts, CallbackContext callbackContext) {
		try {

			
				// Expects {"opts":[{"t1":"...","t2":"..."}]}. A missing key throws JSONException
				// into the catch, even before permission is checked.
				JSONArray subArray=opts.getJSONArray("opts");
				JSONObject data1 = subArray.getJSONObject(0);
				String  t1base64 = data1.getString("t1");
				String  t2base64 = data1.getString("t2");

			if (manager.hasPermission(device)) {

				int pid = device.getProductId();
				int vid = device.getVendorId();
				DebugLogger.WriteToFile("pid" + pid);
				DebugLogger.WriteToFile("vid" + vid);
				conectResponse = callbackContext;
				Log.d("Serialreader", "onCallUSB");

				FM220SDK = new acpl_FM220_SDK(cordova.getContext().getApplicationContext(), this, false);
				DebugLogger.WriteToFile("vid after");
			
			// Compares the two Base64 templates directly, with no scan. Both outcomes send msgid
			// "1" and msgno "1", so JavaScript must tell them apart by msgtext.
			if(FM220SDK.MatchFM220String(t1base64, t2base64))
				{
		
				
											 returnResult(statusOK, "1", "Finger matched" , "1");
										 }
									 else
									 {
										 returnResult(statusOK, "1", "Finger not matched" , "1");

									 }
									
			

			
					 DebugLogger.WriteToFile("Call complete Match");
				 } else {
					 // Unlike requestPermission, this branch does not ask for permission again.
					 callbackContext.success(" no permission");
				 }

			
			
		} catch (Exception ex) {
			callbackContext.error("Error  " + ex.getMessage());
		}
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		Log.d(TAG, "initialize()");
		// Stored statically before registration, so the plugin is reachable even if the receiver
		// setup below throws.
		instance = this;
		try {
			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

			filter.addAction(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			// Kept in the static field that requestPermission and requestmatch read.
			manager = (UsbManager) cordova.getActivity().getSystemService(Context.USB_SERVICE);
			// The receiver stays registered until the plugin is destroyed.
			cordova.getActivity().registerReceiver(Machinecall, filter);

		} catch (Exception e) {
			DebugLogger.WriteToFile(e.getMessage());
		}
		// Called after the setup above, whether or not that setup succeeded.
		super.initialize(cordova, webView);
	}

	@Override
	public void onDestroy() {
		try {
			// unregisterReceiver throws when the receiver was never registered, for example if
			// initialize failed. That error is only logged.
			cordova.getActivity().unregisterReceiver(Machinecall);
		} catch (Exception e) {
			DebugLogger.WriteToFile(e.getMessage());
		}
	}

	/**
	 * Only logs each broadcast. Device handling is done by the static nested Machinecall class
	 * through callmess.
	 */
	protected final BroadcastReceiver Machinecall = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {
			try{
		
DebugLogger.WriteToFile("Start BroardCastRecevirer only");	}
		catch(Exception ex)
		{
			
		}
		}
	};

	/**
	 * Makes a new Serialreader for each broadcast. Only the static fields (manager, device,
	 * FM220SDK, mPermissionIntent) carry its work over to the plugin, and instance fields such as
	 * conectResponse stay separate.
	 */
	public static class Machinecall extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		Serialreader	sr=new Serialreader();	
			
			sr.callmess(context, intent);
		}
		protected void onCreate(Bundle savedInstanceState) {
			DebugLogger.WriteToFile("Start OnCreate");
	    }
	}

	@Override
	public void ScannerProgressFM220(final boolean DisplayImage, final Bitmap ScanImage, final boolean DisplayText,
			final String statusMessage) {
		// Moves SDK progress off the SDK's thread. Status text goes to JavaScript with msgno "4",
		// and the image is not used.
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				if (DisplayText) {
					returnResult(statusOK, "1", statusMessage, "4");
				}
				if (DisplayImage) {
				}
			}
		});
	}

	/**
	 * PNG is lossless, so the quality value 100 has no effect. Base64.DEFAULT adds line breaks,
	 * unlike the NO_WRAP encoding used for the template.
	 */
	public String BitMapToString(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	@Override
	public void ScanCompleteFM220(final fm220_Capture_Result captureResult) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				// A failed capture (no finger, timeout, not initialised) ends the call with its error.
				if (!captureResult.getResult()) {
					conectResponse.error("Error  " + captureResult.getError());
					return;
				}
				// Keeps the raw template in t1 before it is encoded for JavaScript.
				t1 = captureResult.getISO_Template();
				DebugLogger.WriteToFile("scan complete enter");	
			
  // Sends two results in order on the same open callback: first the template with msgno "3", then
  // the image with msgno "1".
  returnResult(statusOK, "1", Base64.encodeToString(t1,Base64.NO_WRAP) , "3");
  String imagetest = BitMapToString(captureResult.getScanImage());
   returnResult(statusOK, "1",imagetest , "1");

			}
		});
	}

	@Override
	public void ScanMatchFM220(final fm220_Capture_Result matchResult) {

		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
DebugLogger.WriteToFile("next if match enter");	
				 if (matchResult.getResult()) {
					 // Joins the strings with no space, so an NFIQ of 2 reads "Finger
					 // matchedSuccess NFIQ:2".
					 returnResult(statusOK, "1", "Finger matched" + "Success NFIQ:" + Integer.toString(matchResult.getNFIQ()) , "1");
				} else {
					 returnResult(statusOK, "1", "Finger not matched" + matchResult.getError() , "1");
		
			}
		}});

	}

	/**
	 * Runs for every broadcast the static receiver gets. It refreshes the shared USB state and
	 * then handles detach, permission reply and attach in that order.
	 */
	public void callmess(Context context, Intent intent) {
		Log.d(TAG, "onReceiveUSB");
		try {
			manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			Intent piIntent = new Intent(ACTION_USB_PERMISSION);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				piIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
			}
			// Rebuilt on each broadcast with request code 1. requestPermission uses it to ask
			// again.
			mPermissionIntent = PendingIntent.getBroadcast(context, 1, piIntent, 0);
		} catch (Exception ex) {
			DebugLogger.WriteToFile(ex.getMessage());
		}
		try {

			DebugLogger.WriteToFile("Start call mess");
			// Until the plugin has made its SDK, the receiver makes one to initialise the scanner with.
			if (FM220SDK == null) {
				FM220SDK = new acpl_FM220_SDK(context.getApplicationContext(), this, false);
			}

			String action = intent.getAction();

			DebugLogger.WriteToFile(action);
			// On detach of a device with product id 33317 or 33312 and vendor id 3018, stops any
			// capture and releases the scanner.
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// device points at the detached device afterwards, so a later request checks
				// permission against it.
				device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				int pid = device.getProductId();
				int vid = device.getVendorId();
				DebugLogger.WriteToFile("pid" + pid);
				DebugLogger.WriteToFile("vid" + vid);
				if ((pid == 33317 || pid == 33312) && vid == 3018) {
					FM220SDK.stopCaptureFM220();
					FM220SDK.unInitFM220();
					DebugLogger.WriteToFile("FM220 disconnected");
				}
			}
			DebugLogger.WriteToFile("next if");
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// A denied or missing grant only logs, and the scanner stays uninitialised.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							int pid = device.getProductId();
							int vid = device.getVendorId();
							if ((pid == 33317 || pid == 33312) && vid == 3018) {

								// Initialises the shared SDK so the scanner is ready before
								// JavaScript sends a request.
								fm220_Init_Result res = FM220SDK.InitScannerFM220(manager, device, "");
								if (res.getResult()) {
									DebugLogger.WriteToFile("FM220 ready. " + res.getSerialNo());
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

			DebugLogger.WriteToFile("next if 2");
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				synchronized (this) {
					DebugLogger.WriteToFile("next if 2 enter");
					device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (device != null) {
						int pid = device.getProductId();
						int vid = device.getVendorId();
						DebugLogger.WriteToFile("pid" + pid);
						DebugLogger.WriteToFile("vid" + vid);
						DebugLogger.WriteToFile("if next condition");
						// Attach handling accepts only product id 33312, while the detach and
						// permission branches also accept 33317.
						if (pid == 33312 && vid == 3018) {
							if (!manager.hasPermission(device)) {
								DebugLogger.WriteToFile("FM220 requesting permission");
								// The user's answer comes back as an ACTION_USB_PERMISSION
								// broadcast, which callmess handles in the branch above.
								manager.requestPermission(device, mPermissionIntent);
							} else {
								DebugLogger.WriteToFile("enter condition");
								// Permission already held, so the scanner is initialised at once.
								fm220_Init_Result res = FM220SDK.InitScannerFM220(manager, device, "");
								if (res.getResult()) {
									DebugLogger.WriteToFile("FM220 ready. " + res.getSerialNo());
								} else {
									DebugLogger.WriteToFile("Error :-" + res.getError());
								}
							}
						}
					}
				}

			}
			DebugLogger.WriteToFile("next if 3");
		} catch (Exception ex) {
			DebugLogger.WriteToFile(ex.getMessage());
		}

	}
}
