/*
 * Checks the contact picker end to end. Contacts are put into a Robolectric contacts provider, and
 * the main form's add button starts the picker with the current message type. The picker's result
 * is then fed back so the recipient field fills. Phone rows are listed for SMS and email rows for
 * mail, and typing in the search box narrows the list.
 */
package myvoice.message.foru;

import static myvoice.message.foru.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsPickerTest {

	private static void add(Uri uri, String name, String data) {
		ContentValues contact = new ContentValues();
		// Compared by identity with the Email constant, so any other uri stores the name under the
		// phone column.
		contact.put(uri == Email.CONTENT_URI ? Email.DISPLAY_NAME : Phone.DISPLAY_NAME, name);
		// data1 is the column behind both Phone.NUMBER and Email.ADDRESS, so one key fills either
		// the number or the address.
		contact.put("data1", data);
		RuntimeEnvironment.getApplication().getContentResolver().insert(uri, contact);
	}

	private static List<String> shown(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(text(adapter.getView(i, null, list).findViewById(R.id.contact_data)));
		return rows;
	}

	/** Taps the row at position and hands the picker's answer back to the main form. */
	private static void tap(MainActivity main, Intent request, ListActivitySampleActivity picker, int position) {
		picker.getListView().performItemClick(null, position, position);
		// Robolectric does not return results by itself; this hands the picker's result code and
		// intent to the main form as if the picker had finished.
		shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void pickerListsFiltersAndFillsTheRecipient() throws Exception {
		Host.registerContacts();
		add(Phone.CONTENT_URI, "Zoe", "555-0003");
		add(Phone.CONTENT_URI, "Ann", "555-0001");
		add(Phone.CONTENT_URI, "Andy", "555-0002");
		add(Email.CONTENT_URI, "Ann", "ann@example.com");
		add(Email.CONTENT_URI, "Bob", "bob@example.com");
		MainActivity main = Host.<MainActivity>launch().get();

		main.findViewById(R.id.add_rec).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals("sms", request.getStringExtra("rdtype"));
		ListActivitySampleActivity picker = Robolectric.buildActivity(ListActivitySampleActivity.class, request)
				.setup().get();
		// The numbers were inserted in another order but come back sorted by contact name.
		assertEquals(Arrays.asList("555-0002", "555-0001", "555-0003"), shown(picker.getListView()));
		picker.<EditText>findViewById(R.id.search_contact).setText("Ann");
		// The filtered list arrives after the text change rather than at once, so the test polls
		// until one row is left.
		Host.waitUntil(() -> picker.getListView().getAdapter().getCount() == 1);
		assertEquals(Arrays.asList("555-0001"), shown(picker.getListView()));
		tap(main, request, picker, 0);
		assertEquals("555-0001", text(main.findViewById(R.id.rec)));

		main.findViewById(R.id.rdgmail).performClick();
		main.findViewById(R.id.add_rec).performClick();
		request = shadowOf(main).getNextStartedActivity();
		assertEquals("mail", request.getStringExtra("rdtype"));
		ListActivitySampleActivity mailPicker = Robolectric.buildActivity(ListActivitySampleActivity.class,
				request).setup().get();
		assertEquals(Arrays.asList("ann@example.com", "bob@example.com"), shown(mailPicker.getListView()));
		// Position 1 picks the second email row of the name-sorted list.
		tap(main, request, mailPicker, 1);
		assertEquals("bob@example.com", text(main.findViewById(R.id.rec)));
	}
}
