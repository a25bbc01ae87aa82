/*
 * Lets the user pick contacts, choose which details of each to share, and send them all in one SMS
 * to a number picked from the call log. The add button opens AddContactsActivity for a result. The
 * returned list is worked through one contact at a time: continueParsing skips contacts already
 * selected, parseContact reads the next contact's vCard off the main thread, and parseVCard shows
 * WhatToShareDialogFragment. The dialog's answer comes back through contactDetailsAvailable, which
 * advances lastIndex and calls continueParsing again. The batch list, its index and the selection
 * are saved in the instance state, so a recreated activity resumes where it stopped.
 */
package com.cyvolix.shareviasms;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.TransitionInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.cyvolix.shareviasms.adapters.CallLogAdapter;
import com.cyvolix.shareviasms.adapters.SelectedContactsAdapter;
import com.cyvolix.shareviasms.fragment.WhatToShareDialogFragment;
import com.cyvolix.shareviasms.loader.CallLogLoader;
import com.cyvolix.shareviasms.model.Contact;
import com.cyvolix.shareviasms.util.AppRater;
import com.cyvolix.shareviasms.util.Utils;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

import de.psdev.licensesdialog.LicensesDialogFragment;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class StartActivity extends AppCompatActivity implements WhatToShareDialogFragment.ContactDetailsSelectedListener, SelectedContactsAdapter.SelectedContactEditListener, View.OnClickListener, LoaderManager.LoaderCallbacks<ArrayList<String>> {

    /**
     * Holds the contacts chosen for sharing. Its items are saved across recreation and drive both
     * the message body and the duplicate checks.
     */
    private SelectedContactsAdapter selectedContactsAdapter;
    /**
     * Batch of contacts returned by the picker, handled one at a time; null when no batch is
     * running.
     */
    private ArrayList<Contact> contactsToBeAdded;
    private CallLogAdapter callLogAdapter;
    /**
     * Index into contactsToBeAdded of the contact being handled. It is advanced by
     * contactDetailsAvailable and reset to 0 when a batch starts or ends.
     */
    private int lastIndex;

    @Override
    protected void onStart(){
        super.onStart();
        // Loader id 47 feeds the call log. initLoader reuses an existing loader, so calling it on
        // every start does not discard data already loaded.
        getSupportLoaderManager().initLoader(47, null, this);
    }

    @Override
    @SuppressLint("InflateParams")
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before super.onCreate and setContentView install the
        // content, which is why this block comes first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setSharedElementEnterTransition(TransitionInflater.from(this).inflateTransition(R.transition.shared_element_enter));
            getWindow().setSharedElementReturnTransition(TransitionInflater.from(this).inflateTransition(R.transition.shared_element_return));
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The rating prompt runs only on a fresh launch, not when the activity is recreated.
        if(null == savedInstanceState) {
            AppRater.run(this, getSupportFragmentManager());
        }

        DynamicListView selectedContacts = (DynamicListView) findViewById(R.id.selected_contacts);

        selectedContacts.enableSwipeToDismiss(new OnDismissCallback() {
            @Override
            public void onDismiss(@NonNull final ViewGroup listView, @NonNull final int[] reverseSortedPositions) {
                // Positions arrive sorted highest first, so removing one does not shift the
                // positions still to be removed.
                for (int position : reverseSortedPositions) {
                    selectedContactsAdapter.remove(position);
                }
                selectedContactsAdapter.notifyDataSetChanged();
            }
        });

        if(Utils.hasICS()) {
            selectedContacts.enableDragAndDrop();
            selectedContacts.setDraggableManager(new TouchViewDraggableManager(R.id.drag));
        }

        selectedContacts.setEmptyView(findViewById(R.id.empty_selected_contacts));
        if(null == savedInstanceState) {
            selectedContactsAdapter = new SelectedContactsAdapter(new ArrayList<Contact>(), selectedContacts, this);
        } else {
            // Recreated: the selected contacts and a running batch come back from the saved state.
            selectedContactsAdapter = new SelectedContactsAdapter((ArrayList<Contact>) savedInstanceState.getSerializable("selectedContacts"), selectedContacts, this);
            contactsToBeAdded = (ArrayList<Contact>) savedInstanceState.getSerializable("contactsToBeAdded");
            lastIndex = savedInstanceState.getInt("lastIndex");
        }
        selectedContacts.setAdapter(selectedContactsAdapter);

        ((ListView)findViewById(R.id.recent_calls)).setEmptyView(findViewById(R.id.empty_call_log));
        ((ListView)findViewById(R.id.recent_calls)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a call-log row marks it as the SMS recipient; notifyDataSetChanged
                // redraws the rows so the mark moves.
                callLogAdapter.setSelectedPosition(position);
                callLogAdapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.add_contact).setOnClickListener(this);
        // When the activity is started by a send intent, the shared vCard is read at once.
        if(getIntent() != null && Intent.ACTION_SEND.equals(getIntent().getAction())) {
            parseVCard(getIntent());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The items are copied into a new ArrayList so the saved value matches the ArrayList cast
        // in onCreate.
        outState.putSerializable("selectedContacts", new ArrayList<>(selectedContactsAdapter.getItems()));
        outState.putSerializable("contactsToBeAdded", contactsToBeAdded);
        // Saving the batch and its index lets a recreation in the middle of a batch resume at the
        // same contact.
        outState.putInt("lastIndex", lastIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.share:
                // Shares a plain-text invitation ending with this app's store page address, built
                // from the package name.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_string) + " https://play.google.com/store/apps/details?id=" + getPackageName());
                startActivity(intent);
                break;
            case R.id.open_source_libraries:
                Notices notices = new Notices();
                notices.addNotice(new Notice("ez-vcard", "https://github.com/mangstadt/ez-vcard", "Copyright (c) 2012-2015, Michael Angstadt", null));
                notices.addNotice(new Notice("FloatingActionButton", "https://github.com/makovkastar/FloatingActionButton", "Copyright (c) 2014 Oleksandr Melnykov", new MITLicense()));
                notices.addNotice(new Notice("LicensesDialog", "https://github.com/PSDev/LicensesDialog", "Copyright 2013 Philip Schiffer", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("ListViewAnimations", "https://github.com/nhaarman/ListViewAnimations", "Copyright 2014 Niek Haarman", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("StickyListHeaders", "https://github.com/emilsjolander/StickyListHeaders", "Copyright 2014 Emil Sj\u00f6lander", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("TextDrawable", "https://github.com/amulyakhare/TextDrawable", "Copyright (c) 2014 Amulya Khare", new MITLicense()));

                // The animated dialog style is passed only when Utils.hasHoneyComb() holds.
                LicensesDialogFragment fragment = Utils.hasHoneyComb() ? LicensesDialogFragment.newInstance(notices, false, false, R.style.AppTheme_AnimatedDialogBoth) : LicensesDialogFragment.newInstance(notices, false, false);
                fragment.show(getSupportFragmentManager(), "licenses");
                break;
        }
        // Both handled items also fall through to super, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void contactDetailsAvailable(Contact selectedContact) {
        if(null != selectedContact) {
            // Lookup keys are compared ignoring case. A match replaces the old entry at the same
            // index, e.g. re-editing the second contact puts the new details back at index 1. It
            // returns before lastIndex++, so replacing an entry does not advance a running batch.
            for (int i = 0; i < selectedContactsAdapter.getCount(); i++) {
                if (selectedContactsAdapter.getItem(i).getLookUpKey().equalsIgnoreCase(selectedContact.getLookUpKey())) {
                    selectedContactsAdapter.remove(i);
                    selectedContactsAdapter.add(i, selectedContact);
                    selectedContactsAdapter.notifyDataSetChanged();
                    return;
                }
            }
            selectedContactsAdapter.add(selectedContact);
        }
        // Advancing past the handled contact and calling continueParsing chains the batch: each
        // dialog answer starts the next contact.
        lastIndex++;
        continueParsing();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.share) {
            // Each selected contact adds its share details plus a newline; an empty result means
            // nothing is selected.
            String shortDescription = "";
            for(int i = 0; i < selectedContactsAdapter.getCount(); i++) {
                shortDescription += selectedContactsAdapter.getItem(i).getShareDetails() + "\n";
            }
            if (shortDescription.equals("")) {
                Toast.makeText(StartActivity.this, R.string.please_select_a_contact, Toast.LENGTH_SHORT).show();
            } else {
                // Drops the final two characters of the joined text before it becomes the message
                // body.
                shortDescription = shortDescription.substring(0, shortDescription.length() - 2);

                // Before the call log has loaded there is no recipient yet.
                int selectedRecipientPosition = null == callLogAdapter ? -1 : callLogAdapter.getSelectedPosition();
                String toNumber = "";
                // The range check guards a stored position that does not fit the loaded list. With
                // no valid selection the number stays empty and the messaging app opens without a
                // recipient.
                if(selectedRecipientPosition >= 0 && selectedRecipientPosition < callLogAdapter.getCount()) {
                    // Call-log entries are tab-separated strings, and the second field is used as
                    // the number, e.g. "Name\t5551234" gives "5551234".
                    toNumber = callLogAdapter.getItem(selectedRecipientPosition).split("\t")[1];
                }

                // An sms: URI with the number, plus the sms_body extra, hands the text to the
                // messaging app.
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setData(Uri.parse("sms:" + toNumber));
                smsIntent.putExtra("sms_body",shortDescription);
                startActivity(smsIntent);
            }

        } else if(v.getId() == R.id.add_contact) {

            // The lookup keys of the current selection go to the picker in the data extra.
            ArrayList<String> alreadySelectedContactsList = new ArrayList<>();
            for(int i = 0; i < selectedContactsAdapter.getCount(); i++) {
                alreadySelectedContactsList.add(selectedContactsAdapter.getItem(i).getLookUpKey());
            }

            // On Lollipop and later the tapped button is the shared element named add_contact for
            // the transition.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startActivityForResult(new Intent(StartActivity.this, AddContactsActivity.class).putExtra("data", alreadySelectedContactsList), 47, ActivityOptions.makeSceneTransitionAnimation(this, v, "add_contact").toBundle());
            } else {
                startActivityForResult(new Intent(StartActivity.this, AddContactsActivity.class).putExtra("data", alreadySelectedContactsList), 47);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Request code 47 matches the picker launch in onClick. The data extra is a list of
        // contacts, which restarts the batch at index 0.
        if(reqCode == 47 && resultCode == RESULT_OK && data.getExtras() != null && data.hasExtra("data")) {
            contactsToBeAdded = (ArrayList<Contact>) data.getExtras().getSerializable("data");
            lastIndex = 0;
            continueParsing();
        }
    }

    private void continueParsing() {
        // A contact already in the selection is removed from the batch and lastIndex is
        // decremented, then incremented again, so the next contact is checked at the same index.
        // With batch [A, B], A already selected and lastIndex 0: A is removed, lastIndex goes to
        // -1 and back to 0, and B is now at index 0.
        if(null != contactsToBeAdded && lastIndex < contactsToBeAdded.size()) {
            while(lastIndex < contactsToBeAdded.size()) {
                Contact contactToBeAdded = contactsToBeAdded.get(lastIndex);
                boolean alreadySelected = false;
                for (int i = 0; i < selectedContactsAdapter.getCount(); i++) {
                    if (contactToBeAdded.getLookUpKey().equalsIgnoreCase(selectedContactsAdapter.getItem(i).getLookUpKey())) {
                        alreadySelected = true;
                        contactsToBeAdded.remove(lastIndex--);
                        break;
                    }
                }
                if(!alreadySelected) {
                    // The first contact not yet selected starts an asynchronous read and the
                    // method returns; the batch continues through contactDetailsAvailable.
                    parseContact(contactToBeAdded);
                    return;
                } else {
                    lastIndex++;
                }
            }
        } else {
            // With no batch, or with the index at the end of the batch, the batch state is reset.
            lastIndex = 0;
            if(null != contactsToBeAdded) {
                contactsToBeAdded.clear();
            }
            contactsToBeAdded = null;
        }
    }

    private void parseContact(Contact selectedContact) {
        // The contact's vCard is read from the contacts provider's vCard URI with the lookup key
        // appended.
        final Uri vCardPath = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, selectedContact.getLookUpKey());
        final String lookUpKey = selectedContact.getLookUpKey();
        // The stream is opened and read on a new thread rather than on the calling one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    parseVCard(getContentResolver().openInputStream(vCardPath), lookUpKey);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A card that cannot be opened is passed over like a skipped one, so the batch goes on.
                    contactDetailsAvailable(null);
                }
            }
        }).start();
    }

    private void parseVCard(Intent vcardIntent) {
        try {
            if (vcardIntent.getExtras() != null) {
                String vcardPath = vcardIntent.getExtras().get(Intent.EXTRA_STREAM).toString();
                // The shared stream URI's text from its last slash onward is used as the lookup
                // key.
                String lookUpKey = vcardPath.substring(vcardPath.lastIndexOf("/"), vcardPath.length());
                parseVCard(getContentResolver().openInputStream(Uri.parse(vcardPath)), lookUpKey);
            }
        } catch (Exception ex) {   }
    }

    /**
     * Reads the whole stream into one string with CRLF line endings, as vCard lines use, then
     * parses it with ez-vcard and keeps only the first card.
     */
    private void parseVCard(InputStream inputStream, String lookUpKey) {
        String vCardFile = "";
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = r.readLine()) != null) {
                vCardFile += line + "\r\n";
            }
            r.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            // After a read failure the stream is closed and no dialog is shown.
            try { inputStream.close(); } catch (Exception closeEx) {   }
            return;
        }
        VCard vCard = Ezvcard.parse(vCardFile).first();
        // A stream with no card in it is passed over like a skipped contact.
        if (null == vCard) {
            contactDetailsAvailable(null);
            return;
        }
        // The dialog gets the batch size (-1 outside a batch), the current index and this activity
        // as listener. contactDetailsAvailable receives its answer.
        WhatToShareDialogFragment.getInstance(vCard, lookUpKey, StartActivity.this, null == contactsToBeAdded ? -1 : contactsToBeAdded.size(), lastIndex).show(getSupportFragmentManager(), "whatToShowDialog");
    }

    @Override
    public void editContact(int position, String lookUpKey) {
        // The card is re-read from the provider using the key of the row at position, while the
        // lookUpKey argument is the key handed to the dialog.
        final Uri vCardPath = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, selectedContactsAdapter.getItem(position).getLookUpKey());

        try {
            parseVCard(getContentResolver().openInputStream(vCardPath), lookUpKey);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Loader<ArrayList<String>> onCreateLoader(int id, Bundle args) {
        // Each loader created here reads the call log as a list of strings.
        return new CallLogLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<String>> loader, ArrayList<String> data) {
        // The adapter is created only from the first delivered result; later deliveries do not
        // replace it.
        if(null == callLogAdapter) {
            callLogAdapter = new CallLogAdapter(StartActivity.this, data);
            ((ListView)findViewById(R.id.recent_calls)).setAdapter(callLogAdapter);
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<String>> loader) {
        loader.forceLoad();
    }
}
