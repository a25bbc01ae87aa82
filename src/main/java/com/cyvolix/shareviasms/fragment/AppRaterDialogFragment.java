/*
 * Shows a rating prompt as an alert with three buttons and passes the pressed button to the
 * matching AppRater call, using the hosting activity. The fragment is the click listener for all
 * three buttons, so one onClick branches on the button constant.
 */
package com.cyvolix.shareviasms.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.cyvolix.shareviasms.R;
import com.cyvolix.shareviasms.util.AppRater;

/**
 * Asks for a rating of the app: rate now, later or no thanks.
 */
public class AppRaterDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public static AppRaterDialogFragment newInstance() {
        return new AppRaterDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, this)
                .setNeutralButton(R.string.later, this)
                .setNegativeButton(R.string.no_thanks, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            AppRater.rateNow(getActivity());
            // Opens the app's store page through a market URI built from this package's name. If
            // no installed app handles that URI, startActivity throws ActivityNotFoundException.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
                    getActivity().getPackageName())));
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            AppRater.later(getActivity());
        } else {
            // Reached by the negative button and by any other value of which.
            AppRater.noThanks(getActivity());
        }
    }
}
