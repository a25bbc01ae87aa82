package com.cyvolix.shareviasms.util;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.cyvolix.shareviasms.fragment.AppRaterDialogFragment;

/**
 * Decides when to ask the user for a rating of the app.
 */
public class AppRater {

    private static final int NO_OF_LAUNCHES = 3;
    private static final int NO_OF_DAYS = 1;

    private static final String SHARED_PREFS = "AppRaterSharedPrefs";
    private static final String PREF_APP_VERSION = "app_version";
    private static final String PREF_NO_OF_LAUNCHES = "launches";
    private static final String PREF_DONE = "done";
    private static final String PREF_REMIND_ME_LATER = "later";
    private static final String PREF_LAST_RUN = "last_run";

    public static void run(final Context context, final FragmentManager fragmentManager) {
        int versionCode = 0;

        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Without a version code nothing is counted or shown.
            return;
        }

        // A missing key reads as -1, so the first run also takes this reset path and starts
        // counting from zero.
        if (context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getInt(PREF_APP_VERSION, -1) < versionCode) {
            // clear all data on version update
            context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit()
                    .putInt(PREF_APP_VERSION, versionCode)
                    .putInt(PREF_NO_OF_LAUNCHES, 0)
                    .putBoolean(PREF_DONE, false)
                    .putBoolean(PREF_REMIND_ME_LATER, false)
                    .putLong(PREF_LAST_RUN, System.currentTimeMillis())
                    .commit();
        }

        // to see if the dialog should not be shown
        if (context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getBoolean(PREF_DONE, false)) {
            return;
        }

        int noOfLaunches = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getInt(PREF_NO_OF_LAUNCHES,
                0) + 1;
        // The launch is counted and stored before the check, so every launch counts even when no
        // dialog follows.
        context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit().putInt(PREF_NO_OF_LAUNCHES, noOfLaunches).commit();
        // later() stores the moment "later" was chosen, so while the prompt is postponed the
        // elapsed time counts from then.
        long lastRun = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getLong(PREF_LAST_RUN,
                System.currentTimeMillis());

        // show the dialog after enough launches, unless it was postponed less than NO_OF_DAYS days ago
        if (((System.currentTimeMillis() - lastRun) / 1000 / 60 / 60 / 24 >= NO_OF_DAYS
                || !context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getBoolean(PREF_REMIND_ME_LATER,
                false))
                && noOfLaunches >= NO_OF_LAUNCHES) {
            // After showing, the counter restarts at 0, so the next ask needs NO_OF_LAUNCHES more
            // launches.
            showRaterDialog(fragmentManager);
            // to ensure that the dialog will be shown only once for each time the app is launched after the last ask.
            context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit().putInt(PREF_NO_OF_LAUNCHES, 0).commit();
        }
    }

    /**
     * Stays set until a higher version code clears it.
     */
    public static void noThanks(final Context context) {
        context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit().putBoolean(PREF_DONE, true).commit();
    }

    public static void later(final Context context) {
        context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit().putBoolean(PREF_REMIND_ME_LATER,
                true).putLong(PREF_LAST_RUN, System.currentTimeMillis()).commit();
    }

    public static void rateNow(final Context context) {
        context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit().putBoolean(PREF_DONE, true).commit();
        context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit().putBoolean(PREF_REMIND_ME_LATER,
                false).commit();
    }

    private static void showRaterDialog(FragmentManager fragmentManager) {
        // Allows adding after state was saved; the dialog may then be lost on recreation.
        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(AppRaterDialogFragment.newInstance(), "appRater").commitAllowingStateLoss();
    }
}
