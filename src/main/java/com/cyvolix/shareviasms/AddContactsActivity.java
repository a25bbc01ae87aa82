/*
 * Builds a contact picker: it reads the phone's named contacts and pre-checks those whose lookup
 * key is in the incoming "data" string list. The contacts are shown in a sticky-header list with
 * fast scroll, and each edit of the search field re-filters the adapter. Pressing done returns
 * every checked contact as a Serializable ArrayList of Contact under the same "data" key, with
 * RESULT_OK. The "data" key holds lookup-key strings on the way in but Contact objects on the way
 * out, so callers must read it with the matching type in each direction.
 */
package com.cyvolix.shareviasms;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.cyvolix.shareviasms.adapters.AddContactsAdapter;
import com.cyvolix.shareviasms.model.Contact;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lets the user check the contacts to add; returns them in the "data" extra.
 */
public class AddContactsActivity extends AppCompatActivity implements AddContactsAdapter.ItemSelectedListener, View.OnClickListener {

    private AddContactsAdapter addContactsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contacts);

        // Lookup keys of the contacts that are selected already.
        ArrayList<String> alreadySelected = getIntent().getStringArrayListExtra("data");
        ArrayList<Contact> contacts = new ArrayList<>();
        // Column 0 is the display name and column 1 the lookup key. Sorting by name in the
        // locale's collation keeps contacts with the same first letter next to each other.
        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new
                String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts
                .LOOKUP_KEY}, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE " +
                "LOCALIZED ASC");
        // ContentResolver.query can return null. Then the list stays empty and the picker opens
        // with no rows.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The adapter groups by the first letter, so a contact needs a name.
                if (!TextUtils.isEmpty(cursor.getString(0))) {
                    // The share text stays null here because it is only chosen later, once the
                    // contact has been picked.
                    Contact contact = new Contact(cursor.getString(0), cursor.getString(1), null);
                    // The "data" extra may be missing, in which case nothing is pre-checked. Each
                    // contains call scans the whole list, so this loop costs contacts times
                    // selected.
                    contact.setChecked(alreadySelected != null && alreadySelected.contains(contact
                            .getLookUpKey()));
                    contacts.add(contact);
                }
            }
            cursor.close();
        }

        addContactsAdapter = new AddContactsAdapter(this, contacts, this);
        StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.contacts);
        listView.setAdapter(addContactsAdapter);
        listView.setFastScrollEnabled(true);

        ((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Android's Filter runs asynchronously, so each keystroke queues a new filter pass
                // instead of blocking the UI.
                addContactsAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        findViewById(R.id.done).setOnClickListener(this);
    }

    @Override
    public void itemSelected(int position, boolean checked) {
        // The adapter keeps the checked state on the contacts, which onClick reads.
    }

    @Override
    public void onClick(View v) {
        ArrayList<Contact> checked = new ArrayList<>();
        // The loop reads the adapter's backup list rather than its current items, so a search left
        // in the field does not change which contacts are returned.
        for (Contact contact : addContactsAdapter.getBackup()) {
            if (contact.isChecked()) {
                checked.add(contact);
            }
        }
        setResult(RESULT_OK, new Intent().putExtra("data", checked));
        finish();
    }
}
