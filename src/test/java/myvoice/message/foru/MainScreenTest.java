/*
 * Exercises the main form without a server. It covers the defaults taken from settings, switching
 * between SMS and email, and the time dialog's checks. It also covers the large text editor, the
 * help and preview buttons, and keeping settings and drafts across launches. Each test launches
 * the app afresh through Host, and text and setTime are reused by the sending and scheduling
 * tests.
 */
package myvoice.message.foru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	static String text(View view) {
		// The view must be a TextView or a subclass such as EditText; its text is copied to a
		// String.
		return ((TextView) view).getText().toString();
	}

	/** Chooses "at specific time" and enters 9:05 on the 7th of the month in 2030. */
	static Dialog setTime(MainActivity main, String month) {
		// set_time is hidden until specific time is chosen, which the visibility check confirms
		// before the click.
		main.findViewById(R.id.specific_time).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.set_time).getVisibility());
		main.findViewById(R.id.set_time).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.<EditText>findViewById(R.id.year).setText("2030");
		// The month comes in as text so a test can also enter an out-of-range value.
		dialog.<EditText>findViewById(R.id.month).setText(month);
		dialog.<EditText>findViewById(R.id.date).setText("7");
		dialog.<EditText>findViewById(R.id.hour).setText("9");
		dialog.<EditText>findViewById(R.id.minute).setText("5");
		dialog.findViewById(R.id.specific_time_done).performClick();
		// Returns the dialog so a test can correct the fields and press done again while it is
		// still open.
		return dialog;
	}

	@Test
	public void startShowsSettingsDefaultsWithSmsChosen() throws Exception {
		// With nothing saved yet, subject and message show the settings' default texts and SMS is
		// the chosen type.
		MainActivity main = Host.<MainActivity>launch().get();
		assertEquals("My Voice Message", text(main.findViewById(R.id.sub_message)));
		assertEquals("Open following link to view my message", text(main.findViewById(R.id.message)));
		assertTrue(((android.widget.RadioButton) main.findViewById(R.id.rdsms)).isChecked());
		// The subject row is for email only, so it starts hidden.
		assertEquals(View.GONE, main.findViewById(R.id.enter_sub_row).getVisibility());
	}

	@Test
	public void emailShowsSubjectRowAndSmsHidesIt() throws Exception {
		MainActivity main = Host.<MainActivity>launch().get();
		EditText rec = main.findViewById(R.id.rec);
		main.findViewById(R.id.rdgmail).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.enter_sub_row).getVisibility());
		// Switching to email changes the recipient hint and keyboard type; switching back restores
		// the phone hint and hides the subject row.
		assertEquals("Enter 1 Email address", rec.getHint().toString());
		assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, rec.getInputType());
		main.findViewById(R.id.rdsms).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.enter_sub_row).getVisibility());
		assertEquals("Enter 1 Phone No", rec.getHint().toString());
	}

	@Test
	public void timeDialogSetsTheTimeAndRefusesAnInvalidOne() throws Exception {
		MainActivity main = Host.<MainActivity>launch().get();
		// Month 13 is refused with a toast, and the dialog stays open for correction.
		Dialog dialog = setTime(main, "13");
		assertEquals("Invalid Date/Time", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		dialog.<EditText>findViewById(R.id.month).setText("5");
		// A valid month with an empty minute is refused the same way.
		dialog.<EditText>findViewById(R.id.minute).setText("");
		dialog.findViewById(R.id.specific_time_done).performClick();
		assertEquals("Invalid Date/Time", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		dialog.<EditText>findViewById(R.id.minute).setText("5");
		dialog.findViewById(R.id.specific_time_done).performClick();
		assertFalse(dialog.isShowing());
		// Month 5 is shown by name and minute 5 is padded to 05.
		assertEquals("On May 7,2030 at 9:05", text(main.findViewById(R.id.specific_time)));
		assertEquals("Change", text(main.findViewById(R.id.set_time)));
	}

	@Test
	public void largeEditorClearsAndWritesBackOnlyOnDone() throws Exception {
		MainActivity main = Host.<MainActivity>launch().get();
		main.<EditText>findViewById(R.id.pmessage).setText("Happy birthday");
		main.findViewById(R.id.large).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The editor opens holding the personal message's current text.
		assertEquals("Happy birthday", text(dialog.findViewById(R.id.large_dialog_edittext)));
		dialog.findViewById(R.id.clear_large_dialog_text).performClick();
		assertEquals("", text(dialog.findViewById(R.id.large_dialog_edittext)));
		dialog.<EditText>findViewById(R.id.large_dialog_edittext).setText("Not kept");
		dialog.findViewById(R.id.large_dialog_cancel).performClick();
		// Cancel leaves the form's text as it was, even after clearing and retyping in the dialog.
		assertEquals("Happy birthday", text(main.findViewById(R.id.pmessage)));

		main.findViewById(R.id.large).performClick();
		dialog = ShadowDialog.getLatestDialog();
		dialog.<EditText>findViewById(R.id.large_dialog_edittext).setText("Happy birthday, dear Ann");
		dialog.findViewById(R.id.done).performClick();
		// Only done copies the dialog's text back to the form.
		assertEquals("Happy birthday, dear Ann", text(main.findViewById(R.id.pmessage)));
	}

	@Test
	public void helpOpensADialog() throws Exception {
		MainActivity main = Host.<MainActivity>launch().get();
		main.findViewById(R.id.help).performClick();
		// Help opens an AlertDialog, so the latest alert dialog's title identifies it.
		assertEquals("Help", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void previewOpensTheDemoPage() throws Exception {
		MainActivity main = Host.<MainActivity>launch().get();
		main.findViewById(R.id.preview).performClick();
		// Preview starts a VIEW intent with the demo page as its data, for a browser to open.
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://voicenote.example/message", browser.getDataString());
	}

	@Test
	public void settingsAreWhatTheNextStartShows() throws Exception {
		MainActivity main = Host.<MainActivity>launch().get();
		// The menu item starts MyPreferences; Robolectric does not launch it by itself, so the
		// test builds it from the started intent.
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		MyPreferences settings = Robolectric.buildActivity(MyPreferences.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertNotNull(settings.findPreference("per_message_pref"));
		((EditTextPreference) settings.findPreference("email_subject_pref")).setText("Hello");
		((EditTextPreference) settings.findPreference("message_pref")).setText("Listen to this");

		// A second launch in the same test sees the preferences written above, since Robolectric
		// resets them only between tests.
		main = Host.<MainActivity>launch().get();
		assertEquals("Hello", text(main.findViewById(R.id.sub_message)));
		assertEquals("Listen to this", text(main.findViewById(R.id.message)));
	}

	@Test
	public void leavingTheAppKeepsTheDrafts() throws Exception {
		ActivityController<MainActivity> first = Host.launch();
		first.get().<EditText>findViewById(R.id.sub_message).setText("Draft subject");
		first.get().<EditText>findViewById(R.id.message).setText("Draft message");
		first.get().<EditText>findViewById(R.id.pmessage).setText("Draft personal message");
		// Pausing is enough for the drafts to be saved; the next launch fills them back in.
		first.pause();

		MainActivity main = Host.<MainActivity>launch().get();
		assertEquals("Draft subject", text(main.findViewById(R.id.sub_message)));
		assertEquals("Draft message", text(main.findViewById(R.id.message)));
		assertEquals("Draft personal message", text(main.findViewById(R.id.pmessage)));
	}
}
