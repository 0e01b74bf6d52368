import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Entry point (MIDlet) for the game; extends standard MIDlet lifecycle
public final class MM extends MIDlet {
	// Shared random source used by generators
	private static final Random random = new Random();
	// Single main canvas instance
	public GameCanvas canvas;
	// Singleton reference to the MIDlet
	private static MM instance;
	static String version;
	// True on first midlet start
	private static boolean firstStart = true;

	// Constructor: stores instance for global access
	public MM() {
		instance = this;
	}

	// Called when the application starts or resumes
	public final void startApp() {
		if (MM.firstStart) {
			MM.version = this.getAppProperty("MIDlet-Version");
			if (MM.version == null) {
				MM.version = "1.0";
			}
			// Register midlet reference for other components
			BaseCanvas.midlet = this;
			this.canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(this.canvas);
			this.canvas.setActive(true);
			MM.firstStart = false;
		} else {
			// Subsequent start (resume)
			this.canvas.setActive(false);
		}
	}

	// Called when application is paused (e.g., phone call)
	public final void pauseApp() {
		GameCanvas.pauseGame();
		this.notifyPaused();
	}

	// Cleanup resources when midlet is destroyed
	public final void destroyApp(boolean destroy) {
		this.canvas.stopGame();
		this.notifyDestroyed();
	}

	// Returns random integer in [min, max], stirring RNG a bit first
	public static int randomRange(final int min, final int max) {
		if (min >= max) {
			return min;
		}
		int result = MM.random.nextInt();
		// Stir state based on current value
		for (int stir = Math.abs(result) % 5 + 3; stir > 0; --stir) {
			result = MM.random.nextInt();
		}
		return Math.abs(result) % (max - min + 1) + min;
	}

	// Percent-based chance generator (0..100)
	public static boolean chance(final int percent) {
		if (randomRange(0, 99) < percent) {
			return true;
		}
		return false;
	}

	// Determines if fractional remainder should round up (divide with carry)
	public static byte roundingCarry(final int x, final int d) {
		if (x % d > (d >> 1) - (d + 1) % 2) {
			return 1;
		}
		return 0;
	}

	// Loads a classpath resource stream
	public static final InputStream getResource(final String name) {
		return MM.instance.getClass().getResourceAsStream(name);
	}

	// Base64 alphabet (standard)
	private static char[] base64Chars;

	static {
		MM.base64Chars = new char[64];
		int c = 0;
		for (char i = 'A'; i <= 'Z'; ++i) {
			MM.base64Chars[c++] = i;
		}
		for (char i = 'a'; i <= 'z'; ++i) {
			MM.base64Chars[c++] = i;
		}
		for (char i = '0'; i <= '9'; ++i) {
			MM.base64Chars[c++] = i;
		}
		MM.base64Chars[c++] = '+';
		MM.base64Chars[c] = '/';
	}

	// Convenience wrapper to Base64-encode a String to another String
	public static String base64EncodeString(final String str) {
		return new String(base64Encode(str.getBytes()));
	}

	// Minimal Base64 encoder, pads the output with '='
	public static char[] base64Encode(final byte[] array) {
		final int n = array.length;
		final int out_len = (n * 4 + 2) / 3;
		final char[] out = new char[(n + 2) / 3 * 4];
		int i = 0;
		int o = 0;
		// Process in 3-byte -> 4-char blocks
		while (i < n) {
			final int i2 = array[i++] & 0xFF;
			int i3 = 0;
			int i4 = 0;
			if (i < n) {
				i3 = (array[i++] & 0xFF);
			}
			if (i < n) {
				i4 = (array[i++] & 0xFF);
			}
			final int o2 = i2 >>> 2;
			final int o3 = (i2 & 0x3) << 4 | i3 >>> 4;
			final int o4 = (i3 & 0xF) << 2 | i4 >>> 6;
			final int o5 = i4 & 0x3F;
			out[o++] = MM.base64Chars[o2];
			out[o++] = MM.base64Chars[o3];
			out[o] = (char) ((o < out_len) ? MM.base64Chars[o4] : '=');
			++o;
			out[o] = (char) ((o < out_len) ? MM.base64Chars[o5] : '=');
			++o;
		}
		return out;
	}

	// Retrieves the SMSC number from system properties (may be null)
	public static String getSmscAddress() {
		return System.getProperty("wireless.messaging.sms.smsc");
	}

}
