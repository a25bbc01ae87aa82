/*
 * Robolectric tests that launch StartActivity from the package's launch intent, with Phone
 * answering call-log queries, then drive its lists, buttons and menu and check the toasts and
 * intents it produces. setUp empties ROWS before each test. A test that needs calls puts them into
 * ROWS before launch, then waits for the list to fill.
 */
package com.cyvolix.shareviasms;

import android.content.Intent;
import android.provider.CallLog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.cyvolix.shareviasms.adapters.CallLogAdapter;
import com.cyvolix.shareviasms.model.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void setUp() {
        // ROWS is static, so without this one test's calls would leak into the next.
        Phone.ROWS.clear();
        // Registers Phone under CallLog.AUTHORITY so the activity's call-log queries reach it.
        Robolectric.setupContentProvider(Phone.class, CallLog.AUTHORITY);
    }

    private StartActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.cyvolix.shareviasms");
        // setup() takes the activity through create, start and resume, so views and the options
        // menu exist.
        return Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
    }

    @Test
    public void startShowsTheMainScreen() {
        StartActivity activity = launch();
        ListView selected = (ListView) activity.findViewById(R.id.selected_contacts);
        // With nothing selected, the selected-contacts list shows its empty view.
        assertEquals(View.VISIBLE, selected.getEmptyView().getVisibility());
        assertEquals(activity.findViewById(R.id.empty_call_log), ((ListView) activity.findViewById(R.id.recent_calls)).getEmptyView());
        assertNotNull(activity.findViewById(R.id.share));
        assertNotNull(activity.findViewById(R.id.add_contact));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.open_source_libraries));
    }

    @Test
    public void recentCallIsTheRecipientOfTheShare() throws Exception {
        long now = System.currentTimeMillis();
        // Each row has three values, one per projected column; the outgoing call is a minute
        // newer, so it is expected first.
        Phone.ROWS.put(CallLog.AUTHORITY, Arrays.asList(new Object[]{"5551234", now, CallLog.Calls.OUTGOING_TYPE},
                new Object[]{"5559876", now - 60000, CallLog.Calls.INCOMING_TYPE}));
        final StartActivity activity = launch();
        final ListView calls = (ListView) activity.findViewById(R.id.recent_calls);
        // The list fills off the main thread, so the test polls until both calls are shown.
        Phone.waitFor(() -> calls.getCount() == 2);
        // Items are tab-separated strings; field 1 holds the number and field 3 the call type.
        String[] newest = ((String) calls.getItemAtPosition(0)).split("\t");
        assertEquals("5551234", newest[1]);
        assertEquals(String.valueOf(CallLog.Calls.OUTGOING_TYPE), newest[3]);

        calls.performItemClick(null, 1, 1);
        calls.performItemClick(null, 0, 0);
        // Clicking 1, then 0, then 0 again: the repeat click on the selected row clears the
        // selection, so the adapter reports -1.
        calls.performItemClick(null, 0, 0);
        assertEquals(-1, ((CallLogAdapter) calls.getAdapter()).getSelectedPosition());
        // Reselects row 1, which makes 5559876 the recipient.
        calls.performItemClick(null, 1, 1);
        activity.contactDetailsAvailable(new Contact("Ann", "a", "Ann\n555\n"));
        activity.contactDetailsAvailable(new Contact("Bob", "b", "Bob\n"));
        activity.findViewById(R.id.share).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:5559876", sms.getDataString());
        // The two detail texts are separated by a blank line, and Bob's trailing newline is gone.
        assertEquals("Ann\n555\n\nBob", sms.getStringExtra("sms_body"));
    }

    @Test
    public void shareWithoutContactsAsksForOne() {
        StartActivity activity = launch();
        activity.findViewById(R.id.share).performClick();
        assertEquals(activity.getString(R.string.please_select_a_contact), ShadowToast.getTextOfLatestToast());
        // With no contact, only a toast appears and no SMS screen is started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void menuSharesTheAppAndShowsTheLicences() {
        StartActivity activity = launch();
        // The menu item shares the share button's id, but here it opens a send chooser rather than
        // an SMS.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.share_string)));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.cyvolix.shareviasms"));

        shadowOf(activity).clickMenuItem(R.id.open_source_libraries);
        // Lets the pending fragment transaction commit, so the "licenses" dialog can be found by
        // its tag.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("licenses")).getDialog().isShowing());
    }
}
