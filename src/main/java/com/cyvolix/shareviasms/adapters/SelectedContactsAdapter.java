package com.cyvolix.shareviasms.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvolix.shareviasms.R;
import com.cyvolix.shareviasms.model.Contact;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import java.util.ArrayList;

/**
 * Shows the selected contacts' share texts, each row with a drag handle and an edit control.
 */
public class SelectedContactsAdapter extends ArrayAdapter<Contact> implements View.OnClickListener {

    private final DynamicListView listView;
    private final SelectedContactEditListener selectedContactEditListener;

    public SelectedContactsAdapter(ArrayList<Contact> contacts, DynamicListView listView,
                                   SelectedContactEditListener listener) {
        super(contacts);
        this.listView = listView;
        selectedContactEditListener = listener;
    }

    @Override
    public long getItemId(int position) {
        // Drag and drop follows rows by id, so each contact keeps its id wherever it moves.
        return System.identityHashCode(getItem(position));
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout
                    .item_selected_contact, parent, false);
            convertView.findViewById(R.id.edit).setOnClickListener(this);
        }
        ((TextView) convertView.findViewById(R.id.selected_contact)).setText(getItem(position)
                .getShareDetails());
        return convertView;
    }

    @Override
    public void onClick(View v) {
        int position = listView.getPositionForView(v);
        selectedContactEditListener.editContact(position, getItem(position).getLookUpKey());
    }

    public interface SelectedContactEditListener {
        /**
         * Called when the user wants to choose again what is shared of a selected contact.
         *
         * @param position  Position of the contact in the list.
         * @param lookUpKey The contact's lookup key.
         */
        public void editContact(int position, String lookUpKey);
    }
}
