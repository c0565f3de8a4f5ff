/*
 * Starts the Cordova web app from its configured launch page, then starts two background services:
 * BackgroundServices first and MyService second, the order StartTest checks.
 */
package com.newline.KohinoorCredit;

import android.content.Intent;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.dialogs.BackgroundServices;

import serialreader.MyService;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
        startService(new Intent(this, BackgroundServices.class));
        startService(new Intent(this, MyService.class));
    }
}
