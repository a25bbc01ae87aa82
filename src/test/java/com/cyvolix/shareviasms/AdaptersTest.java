/*
 * Unit-tests the call-log and contact-picker adapters under Robolectric. A fully set-up
 * AddContactsActivity serves as both Context and item listener, and a bare FrameLayout is the
 * parent for inflated rows. Call-log rows are built from tab-separated entries in CallLogLoader's
 * format and checked for their age text and direction icon. The contact-adapter tests check letter
 * sections and positions, and confirm that a check made while the list is filtered stays after the
 * filter is cleared.
 */
package com.cyvolix.shareviasms;

import android.provider.CallLog;
import android.text.format.DateUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolix.shareviasms.adapters.AddContactsAdapter;
import com.cyvolix.shareviasms.adapters.CallLogAdapter;
import com.cyvolix.shareviasms.model.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    private final AddContactsActivity context = Robolectric.buildActivity(AddContactsActivity.class).setup().get();
    private final FrameLayout parent = new FrameLayout(context);

    @Test
    public void callLogShowsTheAgeAndDirectionOfEachCall() {
        long now = System.currentTimeMillis();
        // The four ages are 30 s, 60 s, 2 h 5 s and 2 days. The 2 h 5 s case expects "2 hours
        // ago", so partial units round down, and the 2-day-old call falls back to an absolute date
        // and time.
        long[] times = {now - 30000, now - 60000, now - 2 * 3600000 - 5000, now - 2 * 86400000};
        ArrayList<String> calls = new ArrayList<>();
        for (long time : times) {
            // The list is still empty on the first pass, so only the first call is outgoing and
            // the rest are missed.
            calls.add("555\t555\t" + time + "\t" + (calls.isEmpty() ? CallLog.Calls.OUTGOING_TYPE : CallLog.Calls.MISSED_TYPE));
        }
        CallLogAdapter adapter = new CallLogAdapter(context, calls);
        String[] ages = new String[times.length];
        for (int i = 0; i < times.length; i++) {
            ages[i] = ((TextView) adapter.getView(i, null, parent).findViewById(R.id.call_time)).getText().toString();
        }
        assertArrayEquals(new String[]{"30 secs ago", "1 minute ago", "2 hours ago", DateUtils.formatDateTime(context, times[3],
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE)}, ages);
        // An outgoing call shows the call_made icon and a missed call shows call_received.
        assertEquals(R.drawable.ic_action_call_made, shadowOf(((ImageView) adapter.getView(0, null, parent)
                .findViewById(R.id.call_type)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_action_call_received, shadowOf(((ImageView) adapter.getView(1, null, parent)
                .findViewById(R.id.call_type)).getDrawable()).getCreatedFromResId());
    }

    private AddContactsAdapter contacts(String... names) {
        ArrayList<Contact> contacts = new ArrayList<>();
        for (String name : names) {
            // The lookup key is the lowercased name, for example "amy" for "Amy".
            contacts.add(new Contact(name, name.toLowerCase(), null));
        }
        return new AddContactsAdapter(context, contacts, context);
    }

    @Test
    public void contactSectionsFollowTheFirstLetters() {
        AddContactsAdapter adapter = contacts("Amy", "ann", "Bob", "Cid", "Cy");
        // "Amy" and "ann" share section "A", so sections are built from the upper-cased first
        // letter.
        assertArrayEquals(new Object[]{"A", "B", "C"}, adapter.getSections());
        // Section 1 ("B") starts at Bob, position 2. Section index 3 lies past the three sections
        // and maps to position 0.
        assertEquals(2, adapter.getPositionForSection(1));
        assertEquals(0, adapter.getPositionForSection(3));
        assertEquals(0, adapter.getSectionForPosition(1));
        assertEquals(1, adapter.getSectionForPosition(2));
        assertEquals(2, adapter.getSectionForPosition(4));
        assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
    }

    @Test
    public void aCheckMadeWhileFilteredSurvivesTheFilter() throws Exception {
        final AddContactsAdapter adapter = contacts("Ann", "Bob", "Cid");
        // "OB" matches only Bob, so matching ignores case. The filter runs asynchronously, so the
        // test waits for the count to drop to 1.
        adapter.getFilter().filter("OB");
        Phone.waitFor(() -> adapter.getCount() == 1);
        // The sections are rebuilt for the filtered rows, leaving only "B".
        assertArrayEquals(new Object[]{"B"}, adapter.getSections());
        assertEquals(0, adapter.getPositionForSection(1));
        ((CheckBox) adapter.getView(0, null, parent)).setChecked(true);
        adapter.getFilter().filter("");
        Phone.waitFor(() -> adapter.getCount() == 3);
        // After the filter is cleared, Bob (index 1) keeps the check made while he was the only
        // row, and Ann and Cid stay unchecked.
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(adapter.getItem(0).isChecked(),
                adapter.getBackup().get(1).isChecked(), adapter.getItem(2).isChecked()));
        assertTrue(((CheckBox) adapter.getView(1, null, parent)).isChecked());
    }
}
