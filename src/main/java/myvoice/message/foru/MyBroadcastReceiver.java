/*
 * Sends a stored message by SMS when a broadcast carrying a "mid" extra arrives. onReceive looks
 * up the msgdb row with that mid and passes its rec and message columns to sendSMS. It then sets
 * that row's status to 1 and posts a notification naming the recipient. The database is opened and
 * closed within each broadcast.
 */
package myvoice.message.foru;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.telephony.SmsManager;

import java.util.ArrayList;

public class MyBroadcastReceiver extends BroadcastReceiver {

	private NotificationManager notificationManager;
	private Notification myNotification; 

	private static final int MY_NOTIFICATION_ID = 1;
	SQLiteDatabase myDatabase;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String mid = intent.getStringExtra("mid");
		
		String fields[] = new String[] {
				"_id", "rec", "message"
		};
		
		String whereClause = "mid=?";
		String[] whereArgs = new String[] { String.valueOf(mid) };

		DatabaseHelper myDbHelper = new DatabaseHelper(context);
		
		// Get the underlying database for writing
		try {
			myDatabase = myDbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			myDatabase = myDbHelper.getReadableDatabase();
		}
		
		Cursor data=myDatabase.query("msgdb",
				fields , whereClause, whereArgs, null, null, null);
		
		// Only the first row matching mid is sent. With no match, nothing is sent or updated, and
		// only the cursor and database are closed.
		if(data.moveToFirst())
		{
			String rec=data.getString(data.getColumnIndex("rec"));
			String msg=data.getString(data.getColumnIndex("message"));

			sendSMS(rec,msg);

			String mysql="UPDATE msgdb SET status=1 WHERE mid=?";
			myDatabase.execSQL(mysql, new Object[] { String.valueOf(mid) });
			
			data.close();
			
			notifyUser(context, rec); 
		}
		
		data.close();
		myDatabase.close();
	}

	private void sendSMS(String rec, String message) {
		SmsManager smsManager = SmsManager.getDefault();
		// Messages of length 0 or 1 are not sent. Up to 160 characters go as one text. Anything
		// longer, say 200 characters, is split by divideMessage and sent as a multipart message.
		if (message.length() > 1) {
			if (message.length() <= 160) {
				smsManager.sendTextMessage(rec, null, message, null, null);
			} else {
				ArrayList<String> messageArray = smsManager
						.divideMessage(message);
				smsManager.sendMultipartTextMessage(rec, null, messageArray,
						null, null);
			}
		}
	}

	/**
	 * Every notification uses ID 1, so a new one replaces the previous. It plays the default
	 * sound, clears when tapped, and its pending intent wraps an empty Intent.
	 */
	private void notifyUser(Context context,String rec) {

		notificationManager = (NotificationManager) context
		.getSystemService(Context.NOTIFICATION_SERVICE);
		
		myNotification = new Notification(R.drawable.ic_launcher, 
			"Notification!", System.currentTimeMillis());

		String notificationTitle = "Message sent to recipient";
		String notificationText = rec;
		
		Intent myIntent = new Intent(); 
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, 
		myIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		myNotification.defaults |= Notification.DEFAULT_SOUND; 
		myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		myNotification.setLatestEventInfo(context, notificationTitle,
		notificationText, pendingIntent);
		
		notificationManager.notify(MY_NOTIFICATION_ID, myNotification);	
	}
	
}
