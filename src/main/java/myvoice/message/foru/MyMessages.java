/*
 * Shows every msgdb row in a list, with a readable database opened in onCreate and closed when the
 * activity is destroyed.
 */
package myvoice.message.foru;

import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * Lists the stored messages with their recipient, status and time through MessagesAdapter.
 */
public class MyMessages extends ListActivity {

	SQLiteDatabase myDatabase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		myDatabase = new DatabaseHelper(this).getReadableDatabase();
		// Column order is the one MessagesAdapter reads: recipient, status, time.
		Cursor cursor = myDatabase.query("msgdb", new String[] { "_id", "rec",
				"status", "msg_time" }, null, null, null, null, null);
		// _id is in the projection because CursorAdapter needs a column of that name; managing the
		// cursor ties it to the activity's lifecycle.
		startManagingCursor(cursor);
		setListAdapter(new MessagesAdapter(this, cursor));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy, so the managed cursor is released before its database is
		// closed.
		myDatabase.close();
	}
}
