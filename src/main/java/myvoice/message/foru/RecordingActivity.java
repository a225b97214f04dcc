/*
 * Records the microphone to an MP3 file on external storage and returns its path to the caller.
 * The record button toggles RecMicToMp3 between start and stop. After the first stop, the play,
 * pause and done controls appear. Playback uses one MediaPlayer per recording, prepared on the
 * first play. A full wake lock is held from onResume to onPause so the screen stays on while
 * recording.
 */
package myvoice.message.foru;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.IOException;

public class RecordingActivity extends Activity {


	ViewFlipper mFlipper;
	/**
	 * True between a record tap that starts recording and the next tap that stops it.
	 */
	boolean med_recording = false;

	private WakeLock wl;
	/**
	 * The done and play handlers build this same path to hand back or play the file.
	 */
	private RecMicToMp3 mRecMicToMp3 = new RecMicToMp3(Environment
			.getExternalStorageDirectory()
			+ "/my_recorded_voice.mp3", 8000);

	MediaPlayer mp = null;
	/**
	 * Set on the first stop and never cleared; it gates the done and play buttons.
	 */
	boolean file_recorded = false;
	boolean mp_prepared = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.recording);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired in onResume and released in onPause and onDestroy, so the screen only stays on
		// while the activity is in front.
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"DoNotDimScreen");

		mFlipper = (ViewFlipper) findViewById(R.id.flipper);
		// The flipper shows only while recording. The two rows and the done button stay hidden
		// until a recording has been stopped.
		mFlipper.setVisibility(View.INVISIBLE);

		final TableRow rowHideMe = (TableRow) findViewById(R.id.row_hideme);
		rowHideMe.setVisibility(View.INVISIBLE);

		final TableRow rowHideMe1 = (TableRow) findViewById(R.id.row_hideme1);
		rowHideMe1.setVisibility(View.INVISIBLE);

		final ImageView done_bt = (ImageView) findViewById(R.id.done_bt);
		done_bt.setVisibility(View.INVISIBLE);

		// Every message from the recorder falls to the default case and is ignored.
		mRecMicToMp3.setHandle(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				default:
					return;
				}
			}
		});

		done_bt.setOnClickListener(new OnClickListener() {
			public void onClick(View paramView) {

				if (file_recorded) {
					String file_path = Environment
							.getExternalStorageDirectory()
							+ "/my_recorded_voice.mp3";

					Intent intent = new Intent();
					intent.putExtra("recording", "success");
					intent.putExtra("file_path", file_path);

					setResult(RESULT_OK, intent);
					finish(); // finish activity
				} else
					Toast.makeText(getApplicationContext(),
							"Record voice first", Toast.LENGTH_LONG).show();
			}
		});

		final ImageView img = (ImageView) findViewById(R.id.recording_button);
		img.setOnClickListener(new OnClickListener() {
			public void onClick(View paramView) {

				// Starting a new take releases any player and clears mp_prepared, so the next play
				// reopens the new file instead of replaying the old one.
				if (!med_recording) {
					med_recording = true;
					// A new recording needs a new player.
					if (mp != null)
						mp.release();
					mp = null;
					mp_prepared = false;
					mFlipper.setVisibility(View.VISIBLE);

					mFlipper.startFlipping();
					mFlipper.setInAnimation(AnimationUtils.loadAnimation(
							getApplicationContext(), android.R.anim.fade_in));
					mFlipper.setOutAnimation(AnimationUtils.loadAnimation(
							getApplicationContext(), android.R.anim.fade_out));
					mRecMicToMp3.start();

				} else if (med_recording == true) {
					med_recording = false;

					mRecMicToMp3.stop();

					file_recorded = true;
					mFlipper.setVisibility(View.INVISIBLE);

					done_bt.setVisibility(View.VISIBLE);
					rowHideMe.setVisibility(View.VISIBLE);
					rowHideMe1.setVisibility(View.VISIBLE);
				}

			}
		});

		final ImageView play_bt = (ImageView) findViewById(R.id.play_bt);
		play_bt.setOnClickListener(new OnClickListener() {
			public void onClick(View paramView) {

				String file_path = Environment.getExternalStorageDirectory()
						+ "/my_recorded_voice.mp3";

				if (!file_recorded) {

					Toast.makeText(getApplicationContext(),
							"Record voice first", Toast.LENGTH_LONG).show();
				} else {

					try {
						// The player is created and prepared only on the first play of each recording
						// and is reused after that, so a paused track resumes where it stopped.
						if (!mp_prepared) {
							mp = new MediaPlayer();
							mp.reset();
							mp.setDataSource(file_path);

							mp.prepare();

							mp_prepared = true;
						}

						// Playback starts only when the player is not already playing, so repeated
						// taps don't restart it. After a pause, the same player resumes.
						if (!mp.isPlaying())
							mp.start();

					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

			}

		});

		final ImageView pause_bt = (ImageView) findViewById(R.id.pause_bt);
		pause_bt.setOnClickListener(new OnClickListener() {
			public void onClick(View paramView) {
				if (mp != null && mp.isPlaying())
					mp.pause();
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
		// This check covers a pause when the lock is not held.
		if (wl != null && wl.isHeld())
			wl.release();
	}

	@Override
	public void onResume() {
		super.onResume();
		// wl is created in onCreate, which runs before onResume, so it is set here.
		wl.acquire();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stop the recording

		mRecMicToMp3.stop();

		if (mp != null)
			mp.release();

		// Release the wakelock
		if (wl != null && wl.isHeld()) {
			wl.release();
		}

	}
}
