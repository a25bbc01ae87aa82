/*
 * Builds a sticky-header list of share items, grouped by header text. Header views and rows both
 * inflate the item_what_to_share layout: headers are styled as large brown capitals with the
 * item's header icon on white, while rows show the item's detail text. A checked row shows a check
 * icon on a tinted background. An unchecked row shows a round letter badge on a transparent
 * background. The badge colour is picked at random the first time a row is drawn and stored on the
 * item, so the row keeps the same colour on later redraws.
 */
package com.cyvolix.shareviasms.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.cyvolix.shareviasms.R;
import com.cyvolix.shareviasms.model.WhatToShareItem;
import com.cyvolix.shareviasms.util.Utils;

import java.util.ArrayList;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class WhatToShareAdapter extends ArrayAdapter<WhatToShareItem> implements StickyListHeadersAdapter {

    private final Drawable backgroundDrawable;
    private final Drawable transparentDrawable;

    /**
     * @param context The current context.
     * @param items   The objects to represent in the ListView.
     */
    @SuppressLint("NewApi")
    public WhatToShareAdapter(Context context, ArrayList<WhatToShareItem> items) {
        super(context, R.layout.item_what_to_share, items);

        // Lollipop and later load the drawable with the context theme; the drawable is then tinted
        // with the light primary colour for checked rows.
        backgroundDrawable = Utils.hasLollipop() ? context.getResources().getDrawable
                (R.drawable.abc_list_focused_holo, getContext().getTheme()) : context
                .getResources().getDrawable(R.drawable.abc_list_focused_holo);
        if (backgroundDrawable != null) {
            backgroundDrawable.setColorFilter(context.getResources().getColor(R.color
                    .app_color_primary_light), PorterDuff.Mode.SRC_IN);
        }
        // Unchecked rows get this transparent background so that recycled views lose the checked
        // highlight.
        transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        WhatToShareHeaderViewHolder holder;

        // The header reuses the row layout, so it keeps its own holder type and restyles the
        // shared text and icon views on every bind.
        if (convertView == null) {
            holder = new WhatToShareHeaderViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_what_to_share, parent, false);

            holder.textView = (AppCompatTextView) convertView.findViewById(R.id.what_to_share_item);
            holder.statusView = (ImageView) convertView.findViewById(R.id.what_to_share_item_status);

            convertView.setTag(holder);
        } else {
            holder = (WhatToShareHeaderViewHolder) convertView.getTag();
        }

        // Header Text
        holder.textView.setText(getItem(position).getHeader());
        holder.textView.setTextColor(Color.parseColor("#795548"));
        holder.textView.setTextSize(26.0f);
        holder.textView.setAllCaps(true);
        // Below Jelly Bean the header keeps the layout's default typeface.
        if (Utils.hasJellyBean()) {
            holder.textView.setTypeface(Typeface.SANS_SERIF);
        }

        // Header Check
        holder.statusView.setImageResource(getItem(position).getHeaderResource());

        // Headers get a solid white background, while rows use the tinted or transparent
        // drawables.
        convertView.setBackgroundColor(Color.WHITE);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Items whose header strings are equal share one header; two different headers whose hash
        // codes happen to be equal would also share one.
        return getItem(position).getHeader().hashCode();
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WhatToShareViewHolder holder;

        if (convertView == null) {
            holder = new WhatToShareViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_what_to_share,
                    parent, false);

            holder.textView = (AppCompatTextView) convertView.findViewById(R.id.what_to_share_item);
            holder.statusView = (ImageView) convertView.findViewById(R.id.what_to_share_item_status);

            convertView.setTag(holder);
        } else {
            holder = (WhatToShareViewHolder) convertView.getTag();
        }

        holder.textView.setText(getItem(position).getDetail());

        // A colour of -1 marks an item with no badge colour yet. The random colour is stored on
        // the item, so later binds reuse it instead of picking again.
        if (getItem(position).getColor() == -1) {
            getItem(position).setColor(ColorGenerator.MATERIAL.getRandomColor());
        }

        // Both branches set a background because row views are recycled and may still carry the
        // other state's drawable.
        if (getItem(position).isChecked()) {
            holder.statusView.setImageResource(R.drawable.circle_check);
            if (Utils.hasJellyBean()) {
                convertView.setBackground(backgroundDrawable);
            } else {
                convertView.setBackgroundDrawable(backgroundDrawable);
            }
        } else {
            // The badge letter is the uppercased first character of extras when extras is
            // non-null, otherwise of the detail text. For example, extras "work" gives "W".
            // Whichever string is used must be non-empty.
            holder.statusView.setImageDrawable(TextDrawable.builder()
                    .buildRound((getItem(position).getExtras() != null) ? getItem(position)
                            .getExtras().substring(0, 1).toUpperCase(Locale
                            .getDefault()) : getItem(position).getDetail().substring(0, 1)
                            .toUpperCase(Locale.getDefault()), getItem(position).getColor()));
            if (Utils.hasJellyBean()) {
                convertView.setBackground(transparentDrawable);
            } else {
                convertView.setBackgroundDrawable(transparentDrawable);
            }
        }
        return convertView;
    }

    private class WhatToShareViewHolder {
        AppCompatTextView textView;
        ImageView statusView;
    }

    private class WhatToShareHeaderViewHolder {
        AppCompatTextView textView;
        ImageView statusView;
    }
}
