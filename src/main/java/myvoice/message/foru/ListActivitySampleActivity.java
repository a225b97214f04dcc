/*
 * Lists phone contacts or email contacts, depending on the "rdtype" extra of the starting intent,
 * and returns the tapped entry's number or address as the "recipient" result. onCreate picks the
 * query from rdtype and gives its cursor to the adapter. The text watcher installs a prefix query
 * for the typed text and runs the adapter's filter. onListItemClick reads the adapter's current
 * cursor, so the returned value matches what is shown after filtering.
 */
package myvoice.message.foru;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ListActivitySampleActivity extends ListActivity {

	MySimpleArrayAdapter adapter;
	Cursor cursor;
	ArrayList<String> myst = new ArrayList<String>();
	int count = 0;
	private EditText filterText = null;
	String[] strcon = new String[100];
	String rdtype = null;
	Map<String, Integer> map = new HashMap<String, Integer>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.contacts);

		// rdtype must be set: "sms" lists phone numbers sorted by name, and "mail" lists email
		// addresses unsorted. Any other value leaves cursor null.
		rdtype = getIntent().getStringExtra("rdtype");

		if (rdtype.equals("sms")) {
			cursor = this.getContentResolver().query(Phone.CONTENT_URI,
					new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER },
					null, null, Phone.DISPLAY_NAME + " ASC");
			startManagingCursor(cursor);
		} else if (rdtype.equals("mail")) {

			final String[] PROJECTION = new String[] { Email._ID,
					Email.DISPLAY_NAME, Email.DATA1 };
			ContentResolver cr = this.getContentResolver();

			cursor = cr.query(Email.CONTENT_URI, PROJECTION, null, null, null);
			startManagingCursor(cursor);
		}

		adapter = new MySimpleArrayAdapter(this, cursor);
		setListAdapter(adapter);

		filterText = (EditText) findViewById(R.id.search_contact);
		filterText.addTextChangedListener(filterTextWatcher);

	}

	/**
	 * On each text change, the adapter gets a new provider whose query uses the current text as a
	 * prefix. With "sms" it matches display names; otherwise it matches the address column. For
	 * example, typing "an" queries with "an%".
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			adapter.setFilterQueryProvider(new FilterQueryProvider() {

				@Override
				public Cursor runQuery(CharSequence constraint) {

					if (rdtype.equals("sms")) {
						cursor = getContentResolver()
								.query(Phone.CONTENT_URI,
										new String[] { Phone._ID,
												Phone.DISPLAY_NAME,
												Phone.NUMBER },
										Phone.DISPLAY_NAME + " like ?",
										new String[] { s + "%" },
										Phone.DISPLAY_NAME + " ASC");

					} else {

						final String[] PROJECTION = new String[] { Email._ID,
								Email.DISPLAY_NAME, Email.DATA1 };
						ContentResolver cr = getContentResolver();

						cursor = cr.query(Email.CONTENT_URI, PROJECTION,
								Email.DATA1 + " like ?",
								new String[] { s + "%" }, null);
					}

					return cursor;
				}
			});

			// The filter calls the provider set just above, and the cursor it returns replaces the
			// adapter's cursor.
			adapter.getFilter().filter(s);

		}
	};

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Get the contact data from the selected list item

		Cursor c = ((MySimpleArrayAdapter) l.getAdapter()).getCursor();
		// Index 2 is Phone.NUMBER or Email.DATA1 in both projections. Reading the adapter's live
		// cursor keeps the filtered positions aligned with this one.
		c.moveToPosition(position);
		String str = c.getString(2);

		// Return the result to the intent

		Intent resultData = new Intent();
		resultData.putExtra("recipient", str);
		setResult(Activity.RESULT_OK, resultData);
		finish();
	}

	/**
	 * The list position itself serves as the item id.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
