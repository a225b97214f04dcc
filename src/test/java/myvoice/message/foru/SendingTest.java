/*
 * Sends messages through the main form against a VoiceNoteServer that is started before and
 * stopped after each test. Each test checks what reached the server, the SMS or email that went
 * out, the status kept in msgdb and the form afterwards. The helpers build a filled form, hand
 * over a recorded file and read a message's stored status; the scheduling test reuses them.
 */
package myvoice.message.foru;

import static myvoice.message.foru.MainScreenTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import voicenote.VoiceNoteServer;

@RunWith(RobolectricTestRunner.class)
public class SendingTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private VoiceNoteServer server;

	@Before
	public void startServer() throws Exception {
		server = Host.startServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Launches the app fresh and fills only the recipient and the personal message; other fields
	 * keep their defaults.
	 */
	static MainActivity form(String rec, String personalMessage) throws Exception {
		MainActivity main = Host.<MainActivity>launch().get();
		main.<EditText>findViewById(R.id.rec).setText(rec);
		main.<EditText>findViewById(R.id.pmessage).setText(personalMessage);
		return main;
	}

	/** Hands the app a file as RecordingActivity returns one. */
	static void recorded(MainActivity main, File file) {
		main.findViewById(R.id.recorded_file).performClick();
		// Robolectric does not run RecordingActivity; its result is handed to the form directly,
		// with a success marker and the file's path as extras.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("recording", "success").putExtra("file_path", file.getPath()));
	}

	static String status(Context app, String mid) {
		try (Cursor row = new DatabaseHelper(app).getReadableDatabase()
				.rawQuery("SELECT status FROM msgdb WHERE mid=?", new String[] { mid })) {
			// Status comes back as text such as "0" or "1", or null when no row has that id.
			return row.moveToFirst() ? row.getString(0) : null;
		}
	}

	private String onlyMessageId() {
		// Fails unless exactly one message reached the server, so the id returned is unambiguous.
		assertEquals(1, server.messages.size());
		return server.messages.keySet().iterator().next();
	}

	@Test
	public void smsSentNowCarriesTheLinkAndResetsTheForm() throws Exception {
		// The settings text is saved before launch; the form shows it again after the send resets
		// it, while the typed text is what the SMS carries.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("message_pref", "Listen to this").commit();
		MainActivity main = form("5551234", "Happy birthday");
		main.<EditText>findViewById(R.id.message).setText("Hi there");

		assertEquals("Message sent to: 5551234", Host.send(main));
		String mid = onlyMessageId();
		// The personal message reaches the server as per_msg, and with no file chosen file_type is
		// message.
		assertEquals("Happy birthday", server.messages.get(mid).get("per_msg"));
		assertEquals("message", server.messages.get(mid).get("file_type"));
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5551234", sms.getDestinationAddress());
		// The SMS body is the message text, a space, a line break and the link built from the
		// server address and the message id.
		assertEquals("Hi there \n" + server.base() + "/m/" + mid, sms.getText());
		assertEquals("1", status(app, mid));
		assertEquals("Listen to this", text(main.findViewById(R.id.message)));
		assertEquals("", text(main.findViewById(R.id.pmessage)));
	}

	@Test
	public void emailOpensAChooserWithAddressSubjectAndLink() throws Exception {
		MainActivity main = form("", "Happy birthday");
		main.findViewById(R.id.rdgmail).performClick();
		main.<EditText>findViewById(R.id.rec).setText("ann@example.com");
		main.<EditText>findViewById(R.id.sub_message).setText("For Ann");

		Host.send(main);
		// Email is handed to a chooser rather than sent by the app; the mail intent rides inside
		// it as EXTRA_INTENT.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "ann@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("For Ann", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Open following link to view my message \n" + server.base() + "/m/" + onlyMessageId(),
				mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void fileIsUploadedFirstAndItsIdGoesWithTheMessage() throws Exception {
		File voice = new File(Environment.getExternalStorageDirectory(), "voice.mp3");
		Files.write(voice.toPath(), new byte[] { 'I', 'D', '3', 4, 0, 0, 1, 2, 3 });
		MainActivity main = form("5551234", "Happy birthday");
		recorded(main, voice);

		assertEquals("Message sent to: 5551234", Host.send(main));
		String mid = onlyMessageId();
		// The id comes from the upload's answer, and the message then goes out under that same id
		// with the file stored unchanged.
		assertTrue(mid.startsWith("and"));
		assertArrayEquals(Files.readAllBytes(voice.toPath()), server.uploads.get(mid));
		assertEquals("custom", server.messages.get(mid).get("file_type"));
		// A recorded file marks the message as custom, with file_upload set to 1.
		assertEquals("1", server.messages.get(mid).get("file_upload"));
	}

	@Test
	public void skippingThePersonalMessageHidesItsRowAndItsCheck() throws Exception {
		MainActivity main = form("5551234", "");
		main.findViewById(R.id.check_per_msg).performClick();
		// Unchecking the personal message hides its row, so an empty personal message is accepted
		// and sent as an empty per_msg.
		assertEquals(View.GONE, main.findViewById(R.id.enter_per_msg_row).getVisibility());

		assertEquals("Message sent to: 5551234", Host.send(main));
		assertEquals("", server.messages.get(onlyMessageId()).get("per_msg"));
	}

	@Test
	public void badInputIsRefusedBeforeAnythingReachesTheServer() throws Exception {
		MainActivity main = form("", "");
		main.<EditText>findViewById(R.id.message).setText("");
		// All failed checks are gathered into one alert, so a single send reports every empty
		// field at once.
		String error = Host.send(main);
		assertTrue(error.contains("Enter message to be sent"));
		assertTrue(error.contains("Enter personal message"));
		assertTrue(error.contains("Invalid recipient"));

		main = form("5551234;5559876", "Happy birthday");
		// Two numbers separated by a semicolon are refused; exactly one recipient is allowed.
		assertTrue(Host.send(main).contains("Enter valid and one recipient only"));

		main = form("5551234", "Happy birthday");
		main.findViewById(R.id.specific_time).performClick();
		assertTrue(Host.send(main).contains("Set time for sending message"));

		main.findViewById(R.id.rdgmail).performClick();
		main.<EditText>findViewById(R.id.rec).setText("ann.example.com");
		main.<EditText>findViewById(R.id.sub_message).setText("");
		error = Host.send(main);
		assertTrue(error.contains("Enter subject for email"));
		assertTrue(error.contains("Invalid email address"));
		// Email adds its own checks: a subject is required, an address like this one is refused,
		// and email cannot be scheduled.
		assertTrue(error.contains("You cannot schedule email message to be sent at specific time"));

		main = form("5551234", "Happy birthday");
		main.findViewById(R.id.custom_file).performClick();
		// Dismissing the file dialog without a choice leaves no file, which send then refuses.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertTrue(Host.send(main).contains("Select File to upload"));

		File large = new File(Environment.getExternalStorageDirectory(), "large.mp3");
		try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
			// setLength gives a 6 MB file without writing its contents, just above the 5 MB limit.
			file.setLength(6 * 1024 * 1024);
		}
		recorded(main, large);
		assertTrue(Host.send(main).contains("File too large. (Max size:5MB)"));
		// None of the refused sends reached the server, either as a message or as an upload.
		assertTrue(server.messages.isEmpty() && server.uploads.isEmpty());
	}

	@Test
	public void serverRefusalAndUnreachableServerAreShown() throws Exception {
		VoiceNoteServer other = Host.startServer();
		// Uploads go to the second server while the message goes to the first, which never
		// received the file and answers that it is missing.
		MainActivity.postServerUri = server.base() + "/msg/makemsg.php";
		File voice = new File(Environment.getExternalStorageDirectory(), "voice.mp3");
		Files.write(voice.toPath(), new byte[] { 1, 2, 3 });
		MainActivity main = form("5551234", "Happy birthday");
		recorded(main, voice);
		assertEquals("Uploaded file not found", Host.send(main));
		other.stop();

		server.stop();
		main.findViewById(R.id.theme_music).performClick();
		// After choosing theme_music, a send with no server running shows the general retry text.
		assertEquals("Unable to process request \nPlease try again", Host.send(main));

		recorded(main, voice);
		voice.delete();
		assertEquals("Unable to process request \nPlease try again", Host.send(main));
		// A recorded file deleted before sending fails the same way, and the latest wake lock is
		// no longer held afterwards.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void listingStoresCreditsAndChannelsOnce() throws Exception {
		ServerConnection scn = new ServerConnection();
		scn.listingUrl = server.base() + "/get_listing";
		assertEquals(0, scn.getlisting(app, 0, "yes", "device-1"));
		assertEquals(0, scn.getlisting(app, 0, "no", "device-1"));

		try (Cursor channels = new DatabaseHelper(app).getReadableDatabase()
				.rawQuery("SELECT ch_id, ch_name FROM mystreamdb ORDER BY ch_id", null)) {
			assertEquals(2, channels.getCount());
			channels.moveToFirst();
			assertEquals("1", channels.getString(0));
			assertEquals("Love Songs", channels.getString(1));
		}
		// The credits land in the default preferences with the server's value of 10; -1 is only
		// the default for a missing key.
		assertEquals(10, PreferenceManager.getDefaultSharedPreferences(app).getInt("credits", -1));
	}
}
