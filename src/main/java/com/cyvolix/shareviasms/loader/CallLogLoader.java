package com.cyvolix.shareviasms.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.support.v4.content.AsyncTaskLoader;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

/**
 * Reads the phone's calls, newest first, each as a tab-separated entry: the number as shown, the
 * number to send to, the time in ms and the call type.
 */
public class CallLogLoader extends AsyncTaskLoader<ArrayList<String>> {

    public CallLogLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public ArrayList<String> loadInBackground() {
        ArrayList<String> calls = new ArrayList<>();
        Cursor cursor = getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE}, null,
                null, CallLog.Calls.DATE + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String number = cursor.getString(0);
                calls.add(PhoneNumberUtils.formatNumber(number) + "\t" + number + "\t" + cursor
                        .getLong(1) + "\t" + cursor.getInt(2));
            }
            cursor.close();
        }
        return calls;
    }
}
