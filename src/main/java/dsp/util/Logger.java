/*
 * Static logging. Plain and SEVERE messages print to the standard streams, and debug lines print
 * only when the dsp.debug property is true. The logToGui variants print first and then forward a
 * short text to an optional GUI sink. The sink sits in a volatile field and is read once per
 * message, so it can be swapped from any thread.
 */
package dsp.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.BiConsumer;

/**
 * Static logging facade. Everything goes to the standard streams; messages meant for the user
 * (logToGui*) also go to the GUI sink once the main window has registered one with setGuiSink.
 */
public class Logger {

	/** Level of a message handed to the GUI sink. */
	public enum Level { DEBUG, INFO, WARN, SEVERE }

	private static volatile BiConsumer<Level, String> guiSink = null;

	/**
	 * Read once when the class loads, so setting dsp.debug later has no effect.
	 */
	private static final boolean debug = Boolean.getBoolean("dsp.debug");

	/**
	 * Sets the receiver of the messages meant for the user, e.g. the main window console;
	 * null detaches it.
	 */
	public static void setGuiSink(BiConsumer<Level, String> sink) {
		guiSink = sink;
	}

	public static void log(String msg) {
		java.lang.System.out.println(msg);
	}

	public static void log(Exception e) {
		log(e, null);
	}

	public static void log(Exception e, String msg) {
		java.lang.System.err.println(text(e, msg));
	}

	public static void logDebug(String msg) {
		if (debug) {
			java.lang.System.out.println("DEBUG: " + msg);
		}
	}

	public static void logSevere(String msg) {
		java.lang.System.err.println("SEVERE: " + msg);
	}

	public static void logSevere(Exception e) {
		logSevere(e, null);
	}

	public static void logSevere(Exception e, String msg) {
		java.lang.System.err.println("SEVERE: " + text(e, msg));
	}

	public static void logToGui(String msg) {
		log(msg);
		toGui(Level.INFO, msg);
	}

	public static void logToGui(Exception e, String msg) {
		log(e, msg);
		// The GUI gets only the message, or the exception's toString when there is no message; the
		// stack trace goes to the standard streams only.
		toGui(Level.INFO, msg != null ? msg : String.valueOf(e));
	}

	public static void logToGuiWarn(String msg) {
		java.lang.System.err.println("WARNING: " + msg);
		toGui(Level.WARN, msg);
	}

	public static void logToGuiWarn(Exception e) {
		logToGuiWarn(e, null);
	}

	public static void logToGuiWarn(Exception e, String msg) {
		java.lang.System.err.println("WARNING: " + text(e, msg));
		// With msg "Load" and an exception whose message is "gone", the GUI shows "Load: gone".
		toGui(Level.WARN, msg != null ? msg + ": " + e.getMessage() : String.valueOf(e));
	}

	private static void toGui(Level level, String msg) {
		// Copying to a local keeps the null check and the call on the same sink even if setGuiSink
		// runs meanwhile.
		BiConsumer<Level, String> sink = guiSink;
		if (sink != null) {
			sink.accept(level, msg);
		}
	}

	private static String text(Exception e, String msg) {
		StringWriter sw = new StringWriter();
		if (msg != null) {
			sw.append(msg).append('\n');
		}
		if (e != null) {
			e.printStackTrace(new PrintWriter(sw));
		}
		return sw.toString();
	}
}
