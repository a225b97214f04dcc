/*
 * Captures microphone audio into an MP3 file between start() and stop(). start() spawns a thread
 * running record(), which reads PCM buffers in a loop, feeds each to the LAME encoder and writes
 * its output to the file; stop() clears the volatile flag that keeps the loop going and joins the
 * thread. Status codes are sent from the recording thread, so the handler's own thread receives
 * them.
 */
package myvoice.message.foru;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.FileOutputStream;
import java.io.IOException;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Records 16-bit mono PCM from the microphone on a thread of its own and encodes it to an MP3 file.
 * The handler is told when recording starts, stops or fails.
 */
public class RecMicToMp3 {

	public static final int MSG_REC_STARTED = 0;
	public static final int MSG_REC_STOPPED = 1;
	public static final int MSG_ERROR = 2;

	private static final int BITRATE_KBPS = 32;

	private final String mFilePath;
	private final int mSampleRate;
	private volatile boolean mIsRecording = false;
	private Thread mThread;
	private Handler mHandler;

	public RecMicToMp3(String filePath, int sampleRate) {
		mFilePath = filePath;
		mSampleRate = sampleRate;
	}

	public void setHandle(Handler handler) {
		mHandler = handler;
	}

	public void start() {
		// The flag is cleared only by stop(), so start() also returns here after the thread has
		// ended on its own, until stop() has run.
		if (mIsRecording)
			return;
		mIsRecording = true;
		mThread = new Thread() {
			@Override
			public void run() {
				record();
			}
		};
		mThread.start();
	}

	/** Ends the recording and waits until the file is complete; does nothing when not recording. */
	public void stop() {
		mIsRecording = false;
		if (mThread != null) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mThread = null;
		}
	}

	private void record() {
		int bufferSize = AudioRecord.getMinBufferSize(mSampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// getMinBufferSize answers with a negative error code when the device cannot record at
		// this rate in this format.
		if (bufferSize < 0) {
			report(MSG_ERROR);
			return;
		}
		// Twice the minimum buffer gives the recorder room to hold audio while the loop is busy
		// encoding.
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				mSampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
		// Signed little-endian 16-bit mono, matching the PCM AudioRecord delivers, encoded at 32
		// kbps.
		LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(
				mSampleRate, 16, 1, true, false), BITRATE_KBPS,
				LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		byte[] pcm = new byte[encoder.getPCMBufferSize()];
		byte[] mp3buf = new byte[encoder.getMP3BufferSize()];
		try (FileOutputStream output = new FileOutputStream(mFilePath)) {
			audioRecord.startRecording();
			report(MSG_REC_STARTED);
			while (mIsRecording) {
				int read = audioRecord.read(pcm, 0, pcm.length);
				// After a read error reports MSG_ERROR, the loop still finishes the file and
				// reports MSG_REC_STOPPED as well.
				if (read < 0) {
					report(MSG_ERROR);
					break;
				}
				// encodeBuffer returns how many MP3 bytes it produced, which can be zero while the
				// encoder waits for a full frame.
				output.write(mp3buf, 0, encoder.encodeBuffer(pcm, 0, read, mp3buf));
			}
			// Flushes the frames the encoder still holds; without this the end of the recording
			// would be lost.
			output.write(mp3buf, 0, encoder.encodeFinish(mp3buf));
			report(MSG_REC_STOPPED);
		} catch (IOException e) {
			report(MSG_ERROR);
		} finally {
			audioRecord.stop();
			audioRecord.release();
			encoder.close();
		}
	}

	private void report(int what) {
		if (mHandler != null)
			mHandler.sendEmptyMessage(what);
	}
}
