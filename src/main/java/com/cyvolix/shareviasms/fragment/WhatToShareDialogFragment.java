/*
 * Asks which details of one vCard to share. getInstance stores the card, lookup key, listener and
 * batch position. After a recreation, onCreate restores these from saved state and takes the
 * listener from the host activity, so that activity must implement ContactDetailsSelectedListener.
 * onCreateDialog turns the card's phones, emails and addresses into checkable items. Share then
 * builds the text from the name and the checked details and passes a new Contact to the listener,
 * while Skip passes null.
 */
package com.cyvolix.shareviasms.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.cyvolix.shareviasms.R;
import com.cyvolix.shareviasms.adapters.WhatToShareAdapter;
import com.cyvolix.shareviasms.model.Contact;
import com.cyvolix.shareviasms.model.WhatToShareItem;

import java.util.ArrayList;
import java.util.List;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.VCardParameter;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Telephone;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lists the details of a vCard under their headers and lets the user check the ones to share.
 */
public class WhatToShareDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private VCard vCard;
    private String lookUpKey;
    private ContactDetailsSelectedListener contactDetailsSelectedListener;
    private int batchSize;
    private int index;
    /**
     * The items are rebuilt on each onCreateDialog and read in onClick. Their checks are not saved
     * in the bundle, so after a recreation every detail starts unchecked.
     */
    private ArrayList<WhatToShareItem> items;

    /**
     * @param batchSize Number of contacts being added, or -1 when no batch is running.
     * @param index     Index of this contact in the batch.
     */
    public static WhatToShareDialogFragment getInstance(VCard vCard, String lookUpKey,
                                                        ContactDetailsSelectedListener listener,
                                                        int batchSize, int index) {
        WhatToShareDialogFragment fragment = new WhatToShareDialogFragment();
        fragment.vCard = vCard;
        fragment.lookUpKey = lookUpKey;
        fragment.contactDetailsSelectedListener = listener;
        fragment.batchSize = batchSize;
        fragment.index = index;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated from saved state: the card and its place in the batch come back from it.
        if (null != savedInstanceState) {
            // The card travels through the bundle as vCard text and first() takes its first card.
            // The listener cannot be saved, so it is recovered from the activity, and a host that
            // doesn't implement the interface fails here with a ClassCastException.
            vCard = Ezvcard.parse(savedInstanceState.getString("vCard")).first();
            lookUpKey = savedInstanceState.getString("lookUpKey");
            batchSize = savedInstanceState.getInt("batchSize");
            index = savedInstanceState.getInt("index");
            contactDetailsSelectedListener = (ContactDetailsSelectedListener) getActivity();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // A Bundle cannot hold a VCard object, so the card is written as vCard text that onCreate
        // parses back.
        outState.putString("vCard", Ezvcard.write(vCard).go());
        outState.putString("lookUpKey", lookUpKey);
        outState.putInt("batchSize", batchSize);
        outState.putInt("index", index);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        items = new ArrayList<>();
        // Items are added as phones, then emails, then addresses. The click listener indexes this
        // list with the list position directly, so the rows must follow this same order.
        for (Telephone telephone : vCard.getTelephoneNumbers()) {
            items.add(new WhatToShareItem(getString(R.string.phone), R.drawable.ic_header_phone,
                    telephone.getText(), firstType(telephone.getTypes())));
        }
        for (Email email : vCard.getEmails()) {
            items.add(new WhatToShareItem(getString(R.string.email), R.drawable.ic_header_email,
                    email.getValue(), firstType(email.getTypes())));
        }
        for (Address address : vCard.getAddresses()) {
            // Non-empty address parts are joined with ", ". For example, ";;1 Main
            // St;Town;;12345;" gives "1 Main St, Town, 12345". An address with no parts gives "".
            String detail = "";
            for (String part : new String[]{address.getStreetAddress(), address.getLocality(),
                    address.getRegion(), address.getPostalCode(), address.getCountry()}) {
                if (part != null && !part.isEmpty()) {
                    detail += (detail.isEmpty() ? "" : ", ") + part;
                }
            }
            items.add(new WhatToShareItem(getString(R.string.address), R.drawable
                    .ic_header_address, detail, firstType(address.getTypes())));
        }

        final WhatToShareAdapter adapter = new WhatToShareAdapter(getActivity(), items);
        StickyListHeadersListView listView = new StickyListHeadersListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap flips the item, so a second tap on the same row unchecks it.
                // notifyDataSetChanged redraws the check mark.
                items.get(position).setChecked(!items.get(position).isChecked());
                adapter.notifyDataSetChanged();
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setTitle(batchSize == -1 ? getName() : getString(R.string.batch_position,
                        getName(), index + 1, batchSize))
                .setView(listView)
                .setPositiveButton(R.string.share, this)
                .setNegativeButton(R.string.skip, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // One line per chosen detail, each ending in a newline, after the name.
            String shareDetails = getName() + "\n";
            for (WhatToShareItem item : items) {
                if (item.isChecked()) {
                    shareDetails += item.getDetail() + "\n";
                }
            }
            contactDetailsSelectedListener.contactDetailsAvailable(new Contact(getName(),
                    lookUpKey, shareDetails));
        } else {
            // Skip, and any button other than positive, reports null so the caller can move past
            // this contact.
            contactDetailsSelectedListener.contactDetailsAvailable(null);
        }
    }

    private String getName() {
        // A card without FN gives an empty name, which then also heads the share text.
        return vCard.getFormattedName() != null ? vCard.getFormattedName().getValue() : "";
    }

    private static String firstType(List<? extends VCardParameter> types) {
        // Returns the value of the first TYPE parameter, for example "cell" for "TEL;TYPE=cell",
        // or null when the property has none.
        return types.isEmpty() ? null : types.get(0).getValue();
    }

    public interface ContactDetailsSelectedListener {
        /**
         * Called when the user has chosen what to share of the contact.
         *
         * @param selectedContact The contact with its share text, or null when it was skipped.
         */
        public void contactDetailsAvailable(Contact selectedContact);
    }
}
