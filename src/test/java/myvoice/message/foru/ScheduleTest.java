/*
 * Follows a message timed for later. Scheduling stores it with status 0 and sets an alarm for the
 * chosen time. Firing that alarm's PendingIntent sends the SMS, marks the row 1 and posts a
 * notification. A second test fills msgdb by hand and checks how the messages screen shows
 * recipient, status and time.
 */
package myvoice.message.foru;

import static myvoice.message.foru.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.GregorianCalendar;

import voicenote.VoiceNoteServer;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void scheduledSmsIsSentWhenItsAlarmFires() throws Exception {
		VoiceNoteServer server = Host.startServer();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Starting with no recorded SMS lets the later null check prove that scheduling alone sent
		// nothing.
		sms.clearLastSentTextMessageParams();
		MainActivity main = SendingTest.form("5551234", "Happy birthday");
		MainScreenTest.setTime(main, "5");

		assertEquals("Message scheduled! \nYou will be notified once it is sent", Host.send(main));
		// The server is stopped before the alarm fires, yet the SMS still goes out with the link,
		// so sending at that point needs no server call.
		server.stop();
		// The server keys what it received by message id, and only one message was sent, so the
		// first key is this message's id.
		String mid = server.messages.keySet().iterator().next();
		assertEquals("0", SendingTest.status(app, mid));
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// GregorianCalendar counts months from zero, so 4 here is the month entered as 5; the
		// alarm is set in local time to the minute.
		assertEquals(new GregorianCalendar(2030, 4, 7, 9, 5).getTimeInMillis(), alarm.getTriggerAtMs());
		assertEquals(MyBroadcastReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertNull(sms.getLastSentTextMessageParams());

		alarm.operation.send();
		// send() only queues the broadcast; running the main looper delivers it to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5551234", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Open following link to view my message \n" + server.base() + "/m/" + mid,
				sms.getLastSentTextMessageParams().getText());
		assertEquals("1", SendingTest.status(app, mid));
		Notification sent = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1);
		assertEquals("Message sent to recipient", shadowOf(sent).getContentTitle());
		assertEquals("5551234", shadowOf(sent).getContentText());

		sms.clearLastSentTextMessageParams();
		// An id with no row in msgdb makes the receiver send nothing.
		new MyBroadcastReceiver().onReceive(app, new Intent().putExtra("mid", "and999"));
		assertNull(sms.getLastSentTextMessageParams());
	}

	@Test
	public void messagesScreenShowsScheduledAndSentMessages() throws Exception {
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		String insert = "INSERT INTO msgdb (mid,status,rec,msg_time) VALUES (?,?,?,?)";
		// Rows go straight into msgdb with status 0 and 1, bypassing the form and the server.
		db.execSQL(insert, new Object[] { "and1", 0, "5551234", "On May 7,2030 at 9:05" });
		db.execSQL(insert, new Object[] { "and2", 1, "ann@example.com", "On December 14,2026 at 20:35" });
		db.close();

		MainActivity main = Host.<MainActivity>launch().get();
		shadowOf(main).clickMenuItem(R.id.menu_messages);
		ListView list = Robolectric.buildActivity(MyMessages.class, shadowOf(main).getNextStartedActivity())
				.setup().get().getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Status 0 shows as Scheduled and 1 as Sent, and the stored time text appears unchanged.
		View scheduled = list.getAdapter().getView(0, null, list);
		assertEquals("To:5551234", text(scheduled.findViewById(R.id.rec_display)));
		assertEquals("Status:Scheduled", text(scheduled.findViewById(R.id.status_display)));
		assertEquals("On May 7,2030 at 9:05", text(scheduled.findViewById(R.id.spec_time_display)));
		View sent = list.getAdapter().getView(1, null, list);
		assertEquals("To:ann@example.com", text(sent.findViewById(R.id.rec_display)));
		assertEquals("Status:Sent", text(sent.findViewById(R.id.status_display)));
		assertEquals("On December 14,2026 at 20:35", text(sent.findViewById(R.id.spec_time_display)));
	}
}
