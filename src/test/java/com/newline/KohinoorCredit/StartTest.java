package com.newline.KohinoorCredit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.dialogs.BackgroundServices;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import serialreader.MyService;
import serialreader.Serialreader;

/** The app's start; also the README's start command, which prints what started. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityLoadsThePluginAndStartsBothServices() throws Exception {
        MainActivity activity = AppHarness.start();
        CordovaPlugin plugin = AppHarness.plugin(activity);
        assertSame(Serialreader.instance, plugin);
        assertNotNull(Serialreader.manager);
        System.out.println("Cordova loaded Serialreader: " + plugin.getClass().getName() + ", initialize ran");

        Application app = RuntimeEnvironment.getApplication();
        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundServices.class.getName(), first.getComponent().getClassName());
        assertEquals(MyService.class.getName(), second.getComponent().getClassName());
        Robolectric.buildService(BackgroundServices.class, first).create().startCommand(0, 1);
        Robolectric.buildService(MyService.class, second).create().startCommand(0, 1);
        AppHarness.idle();
        System.out.println("started " + first.getComponent().getClassName() + " and " + second.getComponent().getClassName());
        System.out.print(AppHarness.todaysLog());
    }
}
