package com.jalnotia.englishlistening.object;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.jalnotia.englishlistening.common.Util;
import com.jalnotia.englishlistening.entry.AudioUpdateEntry;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilStorage;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The Class StreamingMediaPlayer.
 */
public class StreamingMediaPlayer {

	/** The Constant PLAY_COMPLETE. */
	public static final int PLAY_COMPLETE = 100;

	/** The Constant TAG. */
	private static final String TAG = "StreamingMediaPlayer";

	/** The bit rate. */
	private int BIT_RATE = 26;

	/** The Constant CACHE_FILE_NAME. */
	public static final String CACHE_FILE_NAME = "cachemedia.mp3";

	/** The Constant KB_UNIT. */
	private static final int KB_UNIT = 1024;

	/** The total kb read. */
	private int totalKbRead = 0;

	/** The Constant MIN_BUFFER_FOR_PLAY. */
	static final int MIN_BUFFER_FOR_PLAY = 80;

	/** The handler. */
	private final Handler handler = new Handler();

	/** The media player. */
	private MediaPlayer mediaPlayer;

	/** The media length in kb. */
	private int mediaLengthInKb;

	/** The media length in seconds. */
	private int mediaLengthInSeconds;

	/** The downloading media file. */
	private File downloadingMediaFile;

	/** The isInterrupted. */
	private volatile boolean isInterrupted;

	/** The context. */
	final Context context;

	/** The counter. */
	private int counter = 0;

	/**
	 * Receives AudioUpdateEntry progress objects and a message whose what is PLAY_COMPLETE.
	 */
	Handler updateScreen;
	public StreamingMediaPlayer(Context context, ImageView imageView,
			Handler updateScreen) {
		this.context = context;
		this.updateScreen = updateScreen;
	}

	/**
	 * Start streaming.
	 * 
	 * @param pathname
	 *            the path of the media file
	 */
	public void startStreaming(final String pathname) {

		// Cleared here so the polling threads started below keep running until interrupt.
		isInterrupted = false;

		downloadingMediaFile = new File(pathname);
		filename = pathname;

		try {
			File f = new File(pathname);
			if (f.exists()) {
				double a = f.length();
				mediaLengthInKb = (int) (a / 1024);
				// Sizes come from the file already on disk, so totalKbRead is the full length at
				// once. A 260,000-byte file at 26 kbit/s gives 260000 / 1000 * 8 / 26 = 80 s and
				// 253 KB.
				mediaLengthInSeconds = (int) (a / 1000 * 8 / BIT_RATE);
				totalKbRead = mediaLengthInKb;
			}
		} catch (Exception e) {
			return;
		}

		// Posts an update about every 300 ms, the sleep inside postUpdateScreen, until
		// isInterrupted is set.
		final Runnable r = new Runnable() {
			public void run() {
				while (!isInterrupted) {
					postUpdateScreen();
				}
			}
		};
		new Thread(r).start();
	}

	String filename;

	private void postUpdateScreen() {
		if (isInterrupted) {
			return;
		}
		AudioUpdateEntry audioUpdateEntry = new AudioUpdateEntry();
		int test = 0;
		try {
			if (mediaPlayer != null) {
				test = mediaPlayer.getCurrentPosition();
			}
			if (mediaPlayer != null) {
				audioUpdateEntry.setTime_ms(test);
				audioUpdateEntry.setTime(test / 1000);
				// Estimate the bit rate from the file size and the player's duration
				BIT_RATE = (int) ((downloadingMediaFile.length() * 8) / 1000f / (mediaPlayer
						.getDuration() / (float) 1000));
			}
		} catch (Exception e) {
			return;
		}
		// Recomputed with the rate measured from the player: 253 KB at 26 kbit/s gives 253 * 1024
		// / 1000 * 8 / 26 = 79 s.
		mediaLengthInSeconds = (int) (mediaLengthInKb * 1024 / 1000f * 8 / BIT_RATE);
		audioUpdateEntry.setTotalTime(mediaLengthInSeconds);
		audioUpdateEntry.setRead(totalKbRead);
		audioUpdateEntry.setTotalRead(mediaLengthInKb);
		try {
			if (mediaPlayer != null) {
				// Playback percent: 40,000 ms of an 80 s track gives 50.
				audioUpdateEntry
						.setProgress((int) (test / (float) 1000
								/ mediaLengthInSeconds * 100));
			}
		} catch (Exception e) {
		}
		// Buffered percent; 100 whenever the whole file is on disk.
		audioUpdateEntry.setSecond_progress((int) (totalKbRead / (float) mediaLengthInKb * 100));
		final Message msg = updateScreen.obtainMessage();
		msg.obj = audioUpdateEntry;
		updateScreen.sendMessage(msg);
		// Throttles the update loop; without it the thread would flood the handler.
		UtilFunction.sleep(300);
	}

	/**
	 * Test media buffer.
	 */
	public void testMediaBuffer() {
		// Polls every 1.5 s. It creates the player once 80 KB are read, and swaps in a fresh copy
		// when within 3 s of the current player's end.
		Runnable updater = new Runnable() {
			public void run() {
				while (!isInterrupted) {
					try {
					if (mediaPlayer == null) {
						if (totalKbRead >= MIN_BUFFER_FOR_PLAY) { // Only create
																	// the
																	// MediaPlayer
																	// once we
																	// have
																	// the
																	// minimum
																	// buffer
																	// required
							try {
								startMediaPlayer();
							} catch (Exception e) {
							}
						}
					} else {
						// The MediaPlayer has already been created and is
						// playing.
						// Copy the buffer to a new file and switch to a new
						// MediaPlayer when playback nears the end
						if ((mediaPlayer.getDuration() - mediaPlayer
								.getCurrentPosition()) <= 3000) { // Test for
																	// less than
																	// <n>
																	// seconds
																	// of
																	// progress
																	// which may
																	// have
																	// elapsed
																	// during
																	// test
																	// phase
							transferBufferToMediaPlayer();
						}
					}
					} catch (Exception e) {
					}

					UtilFunction.sleep(1500);
				}
			}
		};
		new Thread(updater).start();
	}

	/**
	 * Start media player.
	 */
	public void startMediaPlayer() {
		try {
			if (!downloadingMediaFile.exists())
				return;
			mediaPlayer = createMediaPlayer(downloadingMediaFile);
			mediaPlayer.setLooping(false);
			mediaPlayer.start();
			this.startPlayProgressUpdater(); // It should perhaps be moved out
												// of here, so that it is
												// started every time playing
												// begins
		} catch (Exception e) {
		}
	}

	/**
	 * Creates the media player.
	 * 
	 * @param bufferedFile
	 *            the buffered file
	 * @return the media player
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private MediaPlayer createMediaPlayer(File bufferedFile) throws IOException {
		MediaPlayer mPlayer = new MediaPlayer();
		// Returning false makes MediaPlayer call the completion listener after an error.
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Rewinds so the next start plays from the beginning, then tells the screen
				// handler playback ended.
				mp.seekTo(0);
				final Message msg = updateScreen.obtainMessage();
				msg.what = PLAY_COMPLETE;
				updateScreen.sendMessage(msg);
			}
		});
		FileInputStream fi = new FileInputStream(bufferedFile);
		boolean prepared = false;
		try {
			FileDescriptor fd = fi.getFD();
			mPlayer.setDataSource(fd);
			// prepare is synchronous, so duration and seeking are usable when this returns.
			mPlayer.prepare();
			prepared = true;
		} finally {
			if (!prepared)
				mPlayer.release();
			fi.close();
		}
		return mPlayer;
	}

	/**
	 * Transfer buffer to media player.
	 */
	private void transferBufferToMediaPlayer() {
		try {
			// Temp copies cycle through names playingMedia0 to playingMedia9.
			if (counter == 10)
				this.counter = 0;
			if (isInterrupted)
				return;

			// Skip the swap when the current player already covers the full length within 2 s.
			if ((mediaPlayer.getDuration() / (float) 1000) >= (mediaLengthInSeconds - 2)) {
				return; // Do nothing if mediaPlayer is already loaded with the
						// complete file
			}

			// First, remember the state of mediaPlayer
			boolean wasPlaying = mediaPlayer.isPlaying();
			int curPosition = mediaPlayer.getCurrentPosition();

			// create a temp file to write data
			File bufferedFile = UtilStorage.createCacheFile(context,
					1024 * 1024 * 10, "jalnotia.englishlistening", "audio_tmp",
					"playingMedia" + counter++ + ".mp3", false);
			Util.copyFile(downloadingMediaFile, bufferedFile);

			// Pause the current player now
			MediaPlayer oldPlayer = mediaPlayer;
			mediaPlayer.pause();

			// Create a new mediaPlayer attaching the new file, keep a reference
			// to it and seek to the curPosition
			MediaPlayer mp = createMediaPlayer(bufferedFile);
			mediaPlayer = mp;
			oldPlayer.release();
			mp.seekTo(curPosition);
			// Playback also resumes when the seek lands within 1 s of the new copy's end.
			boolean wasPlayingAtSeekPos = (mp.getDuration() - mp
					.getCurrentPosition()) <= 1000;

			if (wasPlaying || wasPlayingAtSeekPos) {
				mp.start();
			}

			// Clean up the temp files
			if (bufferedFile != null)
				bufferedFile.deleteOnExit();

			// counter was already advanced when naming the new copy, so this deletes the file for
			// the next index, not the one now playing.
			bufferedFile = UtilStorage.getCacheFile(context,
					"jalnotia.englishlistening" + File.separator + "audio_tmp",
					"playingMedia" + counter + ".mp3");
			if (bufferedFile != null)
				bufferedFile.delete();
		} catch (Exception e) {
		}
	}

	/**
	 * Fire data fully loaded.
	 */
	protected void fireDataFullyLoaded() {
		Runnable updater = new Runnable() {
			public void run() {
				transferBufferToMediaPlayer();
			}
		};
		// Runs the swap on the thread that constructed this object.
		handler.post(updater);
	}

	/**
	 * Gets the media player.
	 * 
	 * @return the media player
	 */
	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	/**
	 * Start play progress updater.
	 */
	public void startPlayProgressUpdater() {
		// Reschedules itself every second while playing; the chain ends once playback pauses or
		// interrupt is called.
		if (isInterrupted)
			return;
		if (mediaPlayer.isPlaying()) {
			Runnable notification = new Runnable() {
				public void run() {
					startPlayProgressUpdater();

				}
			};
			handler.postDelayed(notification, 1000);
		}
	}

	/**
	 * Interrupt.
	 */
	public void interrupt() {
		// Loops observe isInterrupted only on their next pass, so the player is released first.
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
				mediaPlayer.release();
			} catch (Exception e) {
			}
			mediaPlayer = null;

		}
		isInterrupted = true;
	}

	/**
	 * Seek.
	 * 
	 * @param position
	 *            the position
	 */
	public void seek(int position) {
		if (isInterrupted)
			return;
		if (mediaPlayer == null)
			return;

		// position is a percent; 25 on an 80 s track gives 20,000 ms.
		int seekPosition = (int) ((mediaLengthInSeconds * (position / (float) 100)) * 1000); // Position
																								// expected
																								// in
																								// milliseconds
		try {
			// Seeks at or past the current player's duration are ignored.
			if (seekPosition < mediaPlayer.getDuration()) {
				mediaPlayer.seekTo(seekPosition);
			}
		} catch (Exception e) {
		}

	}

	public void seekToTime(int time) {
		if (isInterrupted)
			return;
		if (mediaPlayer == null)
			return;
		try {
			if (time < mediaPlayer.getDuration()) {
				mediaPlayer.seekTo(time);
				// Pushes an update at once, which also sleeps 300 ms on the calling thread.
				postUpdateScreen();
			}
		} catch (Exception e) {
		}

	}

}
