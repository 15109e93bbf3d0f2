/*
 * download works out the target name on the caller's thread, so a malformed URL throws at once.
 * The copy then runs on a daemon thread, which does not keep the program from exiting. Progress
 * updates come from that background thread. The listener is called exactly once, on the FX thread,
 * with the file or with null.
 */
package dsp.gui.app.lib;

import dsp.util.Logger;
import dsp.util.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javafx.application.Platform;

/**
 * Downloads a file from a URL (http, https, file, ...) into a folder, on a thread of its own.
 */
public class Downloader {

	public interface DownloadCompletionListener {
		/**
		 * Called on the FX thread with the downloaded file, or null if the download failed.
		 */
		void onComplete(File file);
	}

	/**
	 * Starts the download into targetDir (made if missing); the file keeps the last name of the
	 * URL path.
	 * 
	 * @throws IOException if the URL is malformed
	 */
	public static void download(final Progress progress, String url, String targetDir, final DownloadCompletionListener listener) throws IOException {
		final URL source = new URL(url);
		String name = new File(source.getPath()).getName();
		// A URL path that is empty or ends in a slash gives no name, so a fixed file name is used
		// instead.
		if (name.isEmpty()) name = "library.jar";
		final File target = new File(targetDir, name);
		Thread thread = new Thread(() -> {
			File result = null;
			try {
				target.getAbsoluteFile().getParentFile().mkdirs();
				URLConnection connection = source.openConnection();
				// The content length is -1 when unknown; then no percentage is reported, only
				// completion.
				long length = connection.getContentLengthLong();
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
					byte[] buffer = new byte[65536];
					long done = 0;
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
						done += n;
						// Computed in long arithmetic, so large downloads don't overflow; e.g.
						// 32768 of 65536 bytes gives 50.
						if (length > 0) progress.update((int) (done * 100 / length), "Downloading " + source);
					}
				}
				progress.complete("Downloaded " + target.getName());
				result = target;
			} catch (Exception e) {
				// Any failure, including one while creating folders or opening the connection, is
				// logged and leaves result null.
				Logger.log(e, "While downloading " + source);
			}
			final File file = result;
			Platform.runLater(() -> listener.onComplete(file));
		}, "Downloader");
		thread.setDaemon(true);
		thread.start();
	}
}
