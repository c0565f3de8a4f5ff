/*
 * Starts MainActivity and checks that Cordova created the Serialreader plugin and that both
 * services were requested, in order. It then runs the services and prints the day's log.
 */
package com.newline.KohinoorCredit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.dialogs.BackgroundServices;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import serialreader.MyService;
import serialreader.Serialreader;

/** The app's start; also the README's start command, which prints what started. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityLoadsThePluginAndStartsBothServices() throws Exception {
        MainActivity activity = AppHarness.start();
        CordovaPlugin plugin = AppHarness.plugin(activity);
        // The bridge's plugin must be the object held in Serialreader.instance, and manager must
        // already be set before either service runs.
        assertSame(Serialreader.instance, plugin);
        assertNotNull(Serialreader.manager);
        System.out.println("Cordova loaded Serialreader: " + plugin.getClass().getName() + ", initialize ran");

        List<String> started = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            started.add(i.getComponent().getClassName());
        }
        assertEquals(Arrays.asList(BackgroundServices.class.getName(), MyService.class.getName()), started);
        // Robolectric only records the starts, so each service is built and started here in the
        // order asserted above; idle then drains the work they posted.
        AppHarness.runStarted(BackgroundServices.class);
        AppHarness.runStarted(MyService.class);
        AppHarness.idle();
        System.out.println("started " + started);
        System.out.print(AppHarness.todaysLog());
    }
}
