/*
 * Tests the whole flow of picking and sharing contacts through StartActivity. setUp fills
 * Phone.ROWS with four contacts, one of them without a name. It then registers Phone for the
 * call-log and contacts authorities, serves a small vCard for each lookup key under
 * CONTENT_VCARD_URI, and launches the activity. The tests cover picking contacts and answering the
 * batch dialogs, receiving a vCard via ACTION_SEND, editing, swapping and dismissing selected
 * rows, and resuming a batch after recreation without asking again about contacts already
 * selected.
 */
package com.cyvolix.shareviasms;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import com.cyvolix.shareviasms.model.Contact;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.util.Swappable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private ActivityController<StartActivity> controller;
    private StartActivity activity;

    @Before
    public void setUp() {
        // ROWS is read statically by Phone, so it is cleared first to keep rows from an earlier
        // test out of this one.
        Phone.ROWS.clear();
        // The nameless row "n" is skipped by AddContactsActivity, which is why the picker later
        // shows three contacts.
        Phone.ROWS.put(ContactsContract.AUTHORITY, Arrays.asList(new Object[]{"Ann", "a"}, new Object[]{"Bob", "b"},
                new Object[]{null, "n"}, new Object[]{"Cid", "c"}));
        Robolectric.setupContentProvider(Phone.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
        vCard("a", "Ann", "TEL;TYPE=cell:555-1\r\nEMAIL:ann@example.org\r\n");
        vCard("b", "Bob", "TEL:555-2\r\n");
        vCard("c", "Cid", "ADR;TYPE=home:;;1 Main St;Town;;12345;\r\n");
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        activity = controller.get();
    }

    private void vCard(String lookUpKey, String name, String details) {
        // The line endings must be CRLF, as vCard 3.0 uses them to separate properties.
        final String card = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\n" + details + "END:VCARD\r\n";
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookUpKey),
                        () -> new ByteArrayInputStream(card.getBytes()));
    }

    /** Waits for the what-to-share dialog with this title, taps the given details and confirms it. */
    private void choose(String title, int... taps) throws Exception {
        Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The dialog's custom view holds the sticky list. Clicks go to its wrapped ListView, whose
        // positions match the dialog's item order.
        ListView list = ((StickyListHeadersListView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).getWrappedList();
        for (int tap : taps) {
            list.performItemClick(null, tap, tap);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    private ListView selected() {
        return (ListView) activity.findViewById(R.id.selected_contacts);
    }

    private String shared(int position) {
        return ((Contact) selected().getItemAtPosition(position)).getShareDetails();
    }

    @Test
    public void pickedContactsAreAddedWithTheChosenDetails() throws Exception {
        // Cid is selected before the picker opens, so Cid's key is passed in and he arrives
        // checked at position 2.
        activity.contactDetailsAvailable(new Contact("Cid", "c", "Cid\n"));
        activity.findViewById(R.id.add_contact).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<AddContactsActivity> picker = Robolectric.buildActivity(AddContactsActivity.class, pick).setup();
        StickyListHeadersListView contacts = (StickyListHeadersListView) picker.get().findViewById(R.id.contacts);
        assertEquals(3, contacts.getCount());
        assertTrue(((Contact) contacts.getItemAtPosition(2)).isChecked());
        // Clicking rows 0 and 1 checks Ann and Bob, so the result holds three contacts including
        // the pre-checked Cid.
        contacts.getAdapter().getView(0, null, contacts).performClick();
        contacts.getAdapter().getView(1, null, contacts).performClick();
        picker.get().findViewById(R.id.done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        ArrayList<?> picked = (ArrayList<?>) shadowOf(picker.get()).getResultIntent().getSerializableExtra("data");
        assertEquals(3, picked.size());

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        // For Ann, tap 0 checks the phone and tapping 1 twice leaves the email unchecked, so only
        // the phone is shared.
        choose("Ann (1 of 3)", 0, 1, 1);
        choose("Bob (2 of 3)", 0);
        assertEquals(3, selected().getCount());
        // Cid keeps position 0 and the newly chosen contacts are appended after him.
        assertEquals("Ann\n555-1\n", shared(1));
        assertEquals("Bob\n555-2\n", shared(2));
    }

    @Test
    public void sharedVCardIsAdded() throws Exception {
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse("content://cards/x"),
                new ByteArrayInputStream("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Dee\r\nEMAIL:dee@example.org\r\nEND:VCARD\r\n".getBytes()));
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/x-vcard").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://cards/x"));
        // The manifest must route ACTION_SEND of text/x-vcard to StartActivity.
        assertEquals(StartActivity.class.getName(), activity.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        activity = Robolectric.buildActivity(StartActivity.class, send).setup().get();
        // A single shared card runs no batch, so the title is just the name.
        choose("Dee", 0);
        assertEquals("Dee\ndee@example.org\n", shared(0));

        // An empty stream holds no card, so no contact is added.
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse("content://cards/x"), new ByteArrayInputStream(new byte[0]));
        activity = Robolectric.buildActivity(StartActivity.class, send).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(0, selected().getCount());
    }

    @Test
    public void selectedContactsAreEditedRemovedAndReordered() throws Exception {
        activity.contactDetailsAvailable(new Contact("Ann", "a", "Ann\n"));
        activity.contactDetailsAvailable(new Contact("Bob", "b", "Bob\n"));
        DynamicListView list = (DynamicListView) activity.findViewById(R.id.selected_contacts);
        shadowOf(activity.getMainLooper()).idle();
        // The edit control on row 1 reopens the dialog for Bob. His new text replaces the row in
        // place rather than adding another.
        list.getChildAt(1).findViewById(R.id.edit).performClick();
        choose("Bob", 0);
        assertEquals("Bob\n555-2\n", shared(1));
        assertEquals(2, selected().getCount());

        ((Swappable) list.getAdapter()).swapItems(0, 1);
        assertEquals("Bob\n555-2\n", shared(0));
        assertTrue(list.getAdapter().hasStableIds());
        // The ids are stable, so Bob's id read before row 1 is dismissed must still be his
        // afterwards.
        long bobId = list.getItemIdAtPosition(0);
        list.dismiss(1);
        // Two seconds of idling let the dismiss animation finish and remove the row.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, selected().getCount());
        assertEquals(bobId, list.getItemIdAtPosition(0));
    }

    @Test
    public void alreadySelectedContactsAreNotAskedForAgain() throws Exception {
        // Ann is already selected under key "A", and the picker result below still lists her as
        // "a".
        activity.contactDetailsAvailable(new Contact("Ann", "A", "Ann\n"));
        Intent result = new Intent().putExtra("data", new ArrayList<>(Arrays.asList(new Contact("Ann", "a", null),
                new Contact("Bob", "b", null), new Contact("Cid", "c", null))));
        activity.onActivityResult(47, Activity.RESULT_OK, result);
        Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Recreating while the first batch dialog is showing exercises the dialog's saved state,
        // and the batch resumes at Bob, 1 of 2.
        activity = controller.recreate().get();
        choose("Bob (1 of 2)", 0);
        // Cid is confirmed with nothing tapped, so his share text is only his name.
        choose("Cid (2 of 2)");
        assertEquals(3, selected().getCount());
        assertEquals("Bob\n555-2\n", shared(1));
        // Ann's earlier entry is left as it was and she is not asked again.
        assertEquals("Ann\n", shared(0));
    }
}
