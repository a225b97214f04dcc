// Stand-in for the phone's contacts provider (authority com.android.contacts): phone numbers and
// email addresses (_id, display_name, data1, and data4, which Email.DISPLAY_NAME names) kept in
// SQLite and served for Phone.CONTENT_URI and Email.CONTENT_URI. The start and the tests register
// it with Robolectric and insert the contacts they need.
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {

	private static final String[] TABLES = { "phones", "emails" };
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("com.android.contacts", "data/phones", 0);
		MATCHER.addURI("com.android.contacts", "data/emails", 1);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// A null name gives an in-memory database, so contacts last only while this provider
		// lives, unlike the phone's stored contacts.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String table : TABLES)
					db.execSQL("CREATE TABLE " + table
							+ " (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT, data4 TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(Uri uri) {
		int match = MATCHER.match(uri);
		if (match < 0)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return TABLES[match];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return helper.getReadableDatabase().query(table(uri), projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri,
				helper.getWritableDatabase().insert(table(uri), null, values));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
