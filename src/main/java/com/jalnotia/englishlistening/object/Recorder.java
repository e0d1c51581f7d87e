/*
 * Records the microphone into a cache file named from a phrase and plays that recording back. The
 * constructor marks the phrase as recorded if the file already exists. start writes 3GP/AMR-NB
 * audio to it, stop ends capture and sets the recorded flag, and playSoundRecorded loads the same
 * file into a reused MediaPlayer. Only the playback methods lock on the instance, and release
 * frees both the player and the recorder.
 */
package com.jalnotia.englishlistening.object;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import mivavo.lib.common.UtilStorage;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

public class Recorder {
	private MediaRecorder mRecorder = null;
	private MediaPlayer mp3Sound;
	boolean isRecording = false, isRecorded = false;
	Context context;
	String name;

	public Recorder(Context context, String name) {
		this.context = context;
		this.name = name;
		if (UtilStorage.getCacheFile(context, "jalnotia.englishlistening"
				+ File.separator + "recorder", getFileName()) != null) {
			isRecorded = true;
		} else {
			isRecorded = false;
		}
	}

	public boolean isRecording() {
		return isRecording;
	}

	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}

	public boolean isRecorded() {
		return isRecorded;
	}

	public void setRecorded(boolean isRecorded) {
		this.isRecorded = isRecorded;
	}

	public void start() {

		// Only a missing recorder is built; stop leaves mRecorder set, so start does nothing after
		// stop until release clears it.
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
			// MediaRecorder needs the source, output format and encoder set in this order before
			// the output file and prepare.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			File file = UtilStorage.createCacheFile(context, 1024 * 1024,
					"jalnotia.englishlistening", "recorder", this.getFileName(),
					false);
			// Without a cache file, the recorder is freed and nothing is recorded.
			if (file == null) {
				mRecorder.release();
				mRecorder = null;
				return;
			}
			mRecorder.setOutputFile(file.getAbsolutePath());
			try {
				mRecorder.prepare();
				mRecorder.start();
				this.setRecording(true);
			} catch (Exception e) {
				// A failed prepare or start releases the recorder so the next start builds a new one.
				mRecorder.release();
				mRecorder = null;
			}
		}
	}

	public void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (Exception e) {
			}
		}
		this.setRecording(false);
		this.setRecorded(true);
	}

	public double getAmplitude() {
		// Peak amplitude since the previous call, or 0 when no recorder exists.
		if (mRecorder != null) {
			return (mRecorder.getMaxAmplitude());

		} else
			return 0;
	}

	private String getFileName() {
		// Example: "Hello-World, it's me!" loses ? ' . , ! to give "hello-world its me", then
		// spaces and hyphens become underscores: "hello_world_its_me".
		String filename = name.trim().toLowerCase(Locale.getDefault())
				.replace("?", "").replace("'", "").trim()
				.replace(".", "").trim().trim().replace(",", "").trim().trim()
				.replace("!", "").trim();
		if (filename.contains(" ")) {
			filename = filename.replace(" ", "_");
		}
		if (filename.contains("-")) {
			filename= filename.replace("-", "_");
		}
		if (filename.contains("/")) {
			filename= filename.replace("/", "_");
		}
		return filename;
	}

	public void stopPlayRecorded() {
		synchronized (this) {
			try {
				if (mp3Sound != null) {
					mp3Sound.release();
				}
			} catch (Exception e) {
			}
			mp3Sound = null;
		}
	}

	public int playSoundRecorded() {
		synchronized (this) {
			try {
				if (mp3Sound != null) {
					// An existing player is reset to idle so a new data source can be set on it.
					mp3Sound.reset();
				} else
					mp3Sound = new MediaPlayer();

				File file = UtilStorage.getCacheFile(context,
						"jalnotia.englishlistening" + File.separator + "recorder",
						this.getFileName());
				if (file != null) {
					FileInputStream fIn = new FileInputStream(file);
					try {
						mp3Sound.setDataSource(fIn.getFD());
					} finally {
						// The descriptor may be closed once setDataSource returns.
						fIn.close();
					}
					mp3Sound.prepare();
					mp3Sound.start();
				}
			} catch (Exception e) {
				// Any failure frees the player, so the next call creates a fresh one and this call
				// returns 0.
				if (mp3Sound != null) {
					mp3Sound.release();
				}
				mp3Sound = null;
			}
		}
		if (mp3Sound != null) {
			return mp3Sound.getDuration();
		} else {
			return 0;
		}
	}

	public void release() {
		synchronized (this) {
			if (mp3Sound != null) {
				try {
					mp3Sound.release();
				} catch (Exception e) {
				}
				mp3Sound = null;
			}
		}
		if (mRecorder != null) {
			try {
				mRecorder.release();
			} catch (Exception e) {
			}
			mRecorder = null;
		}
	}
}
