/*
 * Drives the voice-file part of the main form under Robolectric. One test records from a fake
 * microphone in RecordingActivity, then checks the saved MP3, its playback and the name shown
 * after the result returns. The other browses folders in the file dialog and checks the shortened
 * path shown after a pick.
 */
package myvoice.message.foru;

import static myvoice.message.foru.MainScreenTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VoiceFileTest {

	@Test
	public void recordingMakesAnMp3ThatTheFormShows() throws Exception {
		// Fake microphone: a 440 Hz sine at amplitude 8000, computed as if sampled at 8000 Hz and
		// written as little-endian 16-bit pairs. sample carries over between reads, so the wave
		// stays continuous. For example, sample 1 gives 8000·sin(0.11π), truncated to 2709.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int sample;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				for (int i = 0; i + 1 < size; i += 2, sample++) {
					short tone = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000));
					data[offset + i] = (byte) tone;
					data[offset + i + 1] = (byte) (tone >> 8);
				}
				return size;
			}
		});
		MainActivity main = Host.<MainActivity>launch().get();
		main.findViewById(R.id.recorded_file).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		RecordingActivity recording = Robolectric.buildActivity(RecordingActivity.class, request).setup().get();
		// Done before any recording is refused with a toast.
		recording.findViewById(R.id.done_bt).performClick();
		assertEquals("Record voice first", ShadowToast.getTextOfLatestToast());

		recording.findViewById(R.id.recording_button).performClick();
		// The pause lets some audio be captured before the second click stops the recording.
		Thread.sleep(300);
		recording.findViewById(R.id.recording_button).performClick();
		File recorded = new File(Environment.getExternalStorageDirectory(), "my_recorded_voice.mp3");
		byte[] mp3 = Files.readAllBytes(recorded.toPath());
		assertTrue(mp3.length > 1000);
		// Accepts either an ID3 tag at the start or an MPEG frame sync, where the first byte is
		// 0xFF and the top three bits of the second are set.
		assertTrue(new String(mp3, 0, 3, "ISO-8859-1").equals("ID3")
				|| (mp3[0] & 0xFF) == 0xFF && (mp3[1] & 0xE0) == 0xE0);

		// Robolectric's MediaPlayer needs media info registered for a path before it can play it;
		// here the clip lasts 1000 ms with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded.getPath()), new MediaInfo(1000, 0));
		recording.findViewById(R.id.play_bt).performClick();
		MediaPlayer first = recording.mp;
		assertTrue(first.isPlaying());
		// Recording again and pressing play again must give a new MediaPlayer rather than reuse
		// the first.
		recording.findViewById(R.id.recording_button).performClick();
		recording.findViewById(R.id.recording_button).performClick();
		recording.findViewById(R.id.play_bt).performClick();
		assertNotSame(first, recording.mp);
		assertTrue(recording.mp.isPlaying());

		recording.findViewById(R.id.done_bt).performClick();
		// Activities built separately do not pass results to each other, so the result is handed
		// back to main by hand.
		shadowOf(main).receiveResult(request, shadowOf(recording).getResultCode(),
				shadowOf(recording).getResultIntent());
		assertEquals("my_recorded_voice.mp3", text(main.findViewById(R.id.recorded_file)));
	}

	@Test
	public void fileDialogListsFoldersAndMp3FilesAndShowsThePickedPath() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DIR");
		new File(dir, "songs").mkdirs();
		Files.write(new File(dir, "a.mp3").toPath(), new byte[] { 1 });
		Files.write(new File(dir, "b.txt").toPath(), new byte[] { 2 });
		MainActivity main = Host.<MainActivity>launch().get();

		main.findViewById(R.id.custom_file).performClick();
		// Only folders and .mp3 files are listed, after "..", so b.txt is left out.
		assertArrayEquals(new CharSequence[] { "..", "a.mp3", "songs" },
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		// Item 2 opens the empty songs folder, which lists only "..". Item 0 then goes back up,
		// and item 1 picks a.mp3.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertArrayEquals(new CharSequence[] { ".." },
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		String path = new File(dir, "a.mp3").getPath();
		// A long path is shown as "..." followed by its last 20 characters.
		assertEquals("..." + path.substring(path.length() - 20), text(main.findViewById(R.id.custom_file)));
	}
}
