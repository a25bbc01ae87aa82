/*
 * Shows call-log entries, each given as a tab-separated string, as rows with a phone number, a
 * recent or absolute time, and an outgoing or received icon, and highlights at most one selected
 * row. Field 0 is the number, field 2 the call time in milliseconds and field 3 the call type;
 * field 1 is not read. setSelectedPosition only changes the stored index, and rows pick up the
 * highlight the next time getView runs.
 */
package com.cyvolix.shareviasms.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.support.v7.widget.AppCompatTextView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.cyvolix.shareviasms.R;
import com.cyvolix.shareviasms.util.Utils;

import java.util.ArrayList;

public class CallLogAdapter extends ArrayAdapter<String> {

    private final Drawable backgroundDrawable;
    private final Drawable transparentDrawable;
    private int selectedPosition;

    @SuppressLint("NewApi")
    public CallLogAdapter(Context context, ArrayList<String> items) {
        super(context, R.layout.item_call_log, items);

        setNotifyOnChange(true);

        // -1 means no row is selected.
        selectedPosition = -1;

        // Lollipop and later load the drawable with the context theme. The focus drawable is then
        // tinted with the light primary colour using SRC_IN, so the colour fills the drawable's
        // shape.
        backgroundDrawable = Utils.hasLollipop() ? context.getResources().getDrawable
                (R.drawable.abc_list_focused_holo, getContext().getTheme()) : context
                .getResources().getDrawable(R.drawable.abc_list_focused_holo);
        if (backgroundDrawable != null) {
            backgroundDrawable.setColorFilter(context.getResources().getColor(R.color
                    .app_color_primary_light), PorterDuff.Mode.SRC_IN);
        }
        // Unselected rows get this transparent background so that recycled views lose any earlier
        // highlight.
        transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CallLogViewHolder holder;
        if (convertView == null) {
            holder = new CallLogViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_call_log, parent,
                    false);

            holder.number = (AppCompatTextView) convertView.findViewById(R.id.phone_number);
            holder.time = (AppCompatTextView) convertView.findViewById(R.id.call_time);
            holder.callType = (ImageView) convertView.findViewById(R.id.call_type);

            convertView.setTag(holder);
        } else {
            holder = (CallLogViewHolder) convertView.getTag();
        }

        // Each item needs at least four tab-separated fields; field 3 is read outside the try
        // block below.
        String[] item = getItem(position).split("\t");

        holder.number.setText(item[0]);

        try {
            // Converts the age to seconds and climbs to minutes and hours. 150 s gives "2 minutes
            // ago" and 5 h gives "5 hours ago", while 24 h or more sets -1 and shows the full date
            // and time. An age of 0 or less also shows the full date.
            long difference = (System.currentTimeMillis() - Long.parseLong(item[2])) / 1000;
            String type = "secs";
            if (difference >= 60) {
                difference /= 60;
                type = "minutes";
                if (difference >= 60) {
                    difference /= 60;
                    type = "hours";
                    if (difference >= 24) {
                        difference = -1;
                    }
                }
            }
            if (difference > 0) {
                if (difference == 1) {
                    // A count of exactly 1 drops the trailing "s": "secs" becomes "sec" and
                    // "minutes" becomes "minute".
                    type = type.substring(0, type.length() - 1);
                }
                holder.time.setText(difference + " " + type + " ago");
            } else {
                holder.time.setText(DateUtils.formatDateTime(getContext(), Long.parseLong
                        (item[2]), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));
            }
        } catch (Exception e) {
            // A timestamp that cannot be parsed is only logged, and the time text is not set.
            e.printStackTrace();
        }

        // Any call type other than outgoing shows the received icon.
        if (Integer.parseInt(item[3]) == CallLog.Calls.OUTGOING_TYPE) {
            holder.callType.setImageResource(R.drawable.ic_action_call_made);
        } else {
            holder.callType.setImageResource(R.drawable.ic_action_call_received);
        }

        if (Utils.hasJellyBean()) {
            // The background is set on every bind because row views are recycled.
            convertView.setBackground(selectedPosition == position ? backgroundDrawable :
                    transparentDrawable);
        } else {
            convertView.setBackgroundDrawable(selectedPosition == position ? backgroundDrawable :
                    transparentDrawable);
        }

        return convertView;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        // Selecting the already selected position toggles it off to -1; any other position becomes
        // the selection.
        this.selectedPosition = this.selectedPosition == selectedPosition ? -1 :
                selectedPosition;
    }

    class CallLogViewHolder {
        AppCompatTextView number;
        AppCompatTextView time;
        ImageView callType;
    }
}
