/*
 * Provides resource streams, ten reusable millisecond timers, and sound playback through a single
 * MMAPI Player. Timer slots hold -1 when free: allocateTimer claims one, startTimer stamps it, and
 * sleepRemaining pads a frame to a target length. Sounds can be preloaded into one of 32 byte
 * buffers. When sound is enabled, playSound stops the previous player and then plays from that
 * cache or streams the resource directly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public final class SoundHelper {

	private static long[] timers = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	private static boolean soundEnabled = true;
	private static javax.microedition.media.Player player = null;

	private static String[] soundNames = new String[32];
	private static byte[][] soundData = new byte[32][];

	public static final DataInputStream openResource(String res) {
		// Resource names are made absolute with a leading slash.
		return new DataInputStream(AppControl.instance.getClass().getResourceAsStream("/" + res));
	}

	/**
	 * Returns -1 when all ten slots are taken.
	 */
	public static final int allocateTimer() {
		for (int i = 0; i < timers.length; i++) {
			if (timers[i] == -1) {
				timers[i] = 0;
				return i;
			}
		}
		return -1;
	}
	
	public static final void releaseTimer(int i) {
		timers[i] = -1;
	}

	public static final void startTimer(int timer) {
		timers[timer] = System.currentTimeMillis();
	}

	public static final long timerElapsed(int timer) {
		return System.currentTimeMillis() - timers[timer];
	}
	
	/**
	 * Sleeps only for the part of ms not yet spent since startTimer; a timer started 30 ms ago
	 * with ms 50 sleeps 20.
	 */
	public static final void sleepRemaining(int timer, long ms) {
		long left = ms - timerElapsed(timer);
		if (left > 0) {
			sleep(left);
		}
	}

	public static final void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

	public static final void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}

	/**
	 * Does nothing when sound is off, all slots are full or the resource is empty. Read errors are
	 * dropped and leave the slot free.
	 */
	public static final void preloadSound(String filename) {
		if (!soundEnabled) {
			return;
		}

		int idx = -1;
		for (int i = 0; i < soundNames.length; i++) {
			if (soundNames[i] == null) {
				idx = i;
				break;
			}
		}

		if (idx < 0) {
			return;
		}

		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			DataInputStream dis = SoundHelper.openResource(filename);

			int byt;
			while ((byt = dis.read()) != -1) {
				buffer.write(byt);
			}

			dis.close();

			if (buffer.size() > 0) {
				soundData[idx] = buffer.toByteArray();
				soundNames[idx] = filename;
			}

		} catch (Exception e) {
		}
	}

	public static final void playSound(String filename, boolean looped) {
		if (!soundEnabled) {
			return;
		}

		stopSound();

		int idx = -1;
		for (int i = 0; i < soundNames.length; i++) {
			if (filename.equals(soundNames[i])) {
				idx = i;
				break;
			}
		}

		if (idx >= 0) {
			playStream(filename, new ByteArrayInputStream(soundData[idx]), looped);
		} else {
			playStream(filename, SoundHelper.openResource(filename), looped);
		}
	}

	private static void playStream(String filename, java.io.InputStream stream, boolean looped) {
		try {
			player = javax.microedition.media.Manager.createPlayer(
					stream,
					filename.toLowerCase().endsWith(".ws") ? "audio/x-wav" : "audio/midi");
			if (looped) {
				// A loop count of -1 repeats until the player is stopped.
				player.setLoopCount(-1);
			}
			player.realize();
			player.prefetch();
			player.start();
		} catch (Exception e) {
		}
	}

	public static final void stopSound() {
		try {
			if (player != null) {
				player.stop();
				player.deallocate();
				player.close();

				// Clearing player makes a later stopSound do nothing.
				player = null;
			}
		} catch (Exception e) {
		}
	}
}
