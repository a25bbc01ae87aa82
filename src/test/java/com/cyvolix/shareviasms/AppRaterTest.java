/*
 * Tests when the rating prompt appears by launching StartActivity again and again and answering
 * the "appRater" dialog. Preferences start empty in each test. The first test shows the prompt
 * first appearing on the third launch and never returning after "No thanks". The second shows that
 * "Later" holds the prompt back until the stored last_run is a day old. It also shows that rating
 * opens the store and stops the prompts until the stored app_version no longer matches.
 */
package com.cyvolix.shareviasms;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private StartActivity activity;

    @Before
    public void setUp() {
        // Phone serves the call-log authority so that StartActivity's call-log query has a
        // provider to answer it.
        Robolectric.setupContentProvider(Phone.class, CallLog.AUTHORITY);
    }

    /** Launches the app and answers the rating prompt, if it shows, with the given button; true if it showed. */
    private boolean launch(int button) {
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("appRater");
        if (prompt != null) {
            ((AlertDialog) prompt.getDialog()).getButton(button).performClick();
            // Idling the main looper lets the click and anything it posts finish before the next
            // launch.
            shadowOf(activity.getMainLooper()).idle();
        }
        return prompt != null;
    }

    @Test
    public void thirdLaunchAsksUntilNoThanks() {
        assertEquals(false, launch(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(false, launch(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(true, launch(AlertDialog.BUTTON_NEGATIVE));
        for (int i = 0; i < 3; i++) {
            assertEquals(false, launch(AlertDialog.BUTTON_NEGATIVE));
        }
    }

    @Test
    public void laterWaitsADayAndANewVersionAsksAgain() {
        // 0 names no dialog button. It is passed only on launches that should count without
        // showing the prompt.
        launch(0);
        launch(0);
        assertEquals(true, launch(AlertDialog.BUTTON_NEUTRAL));
        for (int i = 0; i < 3; i++) {
            assertEquals(false, launch(0));
        }
        application.getSharedPreferences("AppRaterSharedPrefs", Context.MODE_PRIVATE).edit()
                .putLong("last_run", System.currentTimeMillis() - 86400000).commit();
        assertEquals(true, launch(AlertDialog.BUTTON_POSITIVE));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.cyvolix.shareviasms", store.getDataString());
        launch(0);
        launch(0);
        assertEquals(false, launch(0));

        // Resetting app_version to 0 makes the running version look new, so the third launch after
        // this prompts again.
        application.getSharedPreferences("AppRaterSharedPrefs", Context.MODE_PRIVATE).edit().putInt("app_version", 0).commit();
        launch(0);
        launch(0);
        assertEquals(true, launch(AlertDialog.BUTTON_NEUTRAL));
    }
}
