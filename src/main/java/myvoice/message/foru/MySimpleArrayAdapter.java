/*
 * Binds each contact cursor row to a contact_row view; column 0 is left for the _id column
 * CursorAdapter needs.
 */
package myvoice.message.foru;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * Contact rows: column 1 is the contact's name, column 2 the phone number or email address.
 */
public class MySimpleArrayAdapter extends CursorAdapter {

	public MySimpleArrayAdapter(Context context, Cursor c) {
		// Flags of 0 register no content observer, so data changes are not picked up on their own;
		// a new cursor has to be given.
		super(context, c, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list adds the row itself.
		return LayoutInflater.from(context).inflate(R.layout.contact_row, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.contact_name)).setText(cursor.getString(1));
		((TextView) view.findViewById(R.id.contact_data)).setText(cursor.getString(2));
	}
}
