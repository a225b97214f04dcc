/*
 * Helpers the tests share for starting the app, its server and its contacts, and for driving a
 * send to its end. startServer writes MainActivity's static server addresses, so every activity
 * created afterwards talks to the latest server started.
 */
package myvoice.message.foru;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import contacts.ContactsProvider;
import voicenote.VoiceNoteServer;

/** What Android and the outside world do for the app: shared by the start and the tests. */
final class Host {

	private Host() {
	}

	/** Starts the web-service stand-in and points MainActivity's addresses at it. */
	static VoiceNoteServer startServer() throws IOException {
		// The listing test reads these values back: 10 is stored as the credits and each "id:name"
		// entry becomes one channel row.
		VoiceNoteServer server = new VoiceNoteServer(10, "1:Love Songs", "2:Birthday Wishes");
		MainActivity.upLoadServerUri = server.base() + "/msg/upload_file.php";
		MainActivity.postServerUri = server.base() + "/msg/makemsg.php";
		return server;
	}

	static ContactsProvider registerContacts() {
		// Registers the provider under the contacts authority, so the app's queries on contact
		// uris reach it.
		return Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
	}

	/** Starts the app's launcher activity through its launcher intent, as Android does. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class comes from the manifest's launcher entry, so the tests follow whatever
		// activity the manifest names.
		Class<T> launcher = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(launcher, intent).setup();
	}

	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Up to 500 tries 20 ms apart, about 10 seconds. Each try first runs the main looper's
		// queued work, so results posted from background threads are seen.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Taps send, confirms, waits for the work to end and returns the message then on screen. */
	static String send(MainActivity main) throws InterruptedException {
		main.findViewById(R.id.schedule).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final Dialog shown = ShadowDialog.getLatestDialog();
		// A progress dialog means the send went on to background work; a validation error shows no
		// progress dialog, and its alert is already the latest.
		if (shown instanceof ProgressDialog)
			waitUntil(() -> !shown.isShowing());
		// String.valueOf turns a missing message into the text "null" rather than throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
