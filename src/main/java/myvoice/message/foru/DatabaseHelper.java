/*
 * Creates the app's SQLite file with two tables: msgdb, whose rows carry a message's server id,
 * status, recipient, texts and time, and mystreamdb, channel id and name pairs.
 */
package myvoice.message.foru;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the sent and scheduled messages (msgdb) and the channels from the listing server
 * (mystreamdb, one row per ch_id).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "myvoicemessage.db";
	/**
	 * SQLiteOpenHelper runs onCreate only when the file does not exist yet; raising this number
	 * makes it call onUpgrade for files already created.
	 */
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE msgdb (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid TEXT, status INTEGER, "
				+ "msgtype INTEGER, rec TEXT, file_type TEXT, rec_name TEXT, subject TEXT, message TEXT, "
				+ "personal_message TEXT, msg_time TEXT)");
		db.execSQL("CREATE TABLE mystreamdb (ch_id TEXT UNIQUE, ch_name TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
