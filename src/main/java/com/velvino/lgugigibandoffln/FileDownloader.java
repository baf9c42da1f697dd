/*
 * Streams one URL into one file on the IntentService worker thread and reports each stage as a
 * local broadcast whose action ends in the stage name. Every broadcast goes through broadcast,
 * which copies all of the request's extras so listeners can match it to its request, and adds byte
 * counts. Failures after DOWNLOADING are raised as IOException and land in one catch that deletes
 * the target file and reports ERROR.
 */
package com.velvino.lgugigibandoffln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// Downloads FROM_URI to TO_PATH over HTTP(S), off the main thread. Broadcasts DOWNLOADING,
// PROGRESS and DOWNLOADED, or ERROR with ERROR_MESSAGE; each carries the request's extras.
public class FileDownloader extends IntentService {

	// Least time between two PROGRESS broadcasts, so the notification is not flooded.
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	public FileDownloader() {
		super("FileDownloader");
	}

	private void broadcast(Intent request, String result, long progressBytes, long totalBytes) {
		Intent broadcastIntent = new Intent("com.velvino.lgugigibandoffln.FileDownloader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(request);
		broadcastIntent.putExtra("com.velvino.lgugigibandoffln.extra.PROGRESS_BYTES", progressBytes);
		broadcastIntent.putExtra("com.velvino.lgugigibandoffln.extra.TOTAL_BYTES", totalBytes);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.velvino.lgugigibandoffln.extra.TO_PATH"));
		// Checked before any network use: without OVERWRITE an existing file is left as it is and
		// only ERROR is sent.
		if (file.exists() && !intent.getBooleanExtra("com.velvino.lgugigibandoffln.extra.OVERWRITE", false)) {
			Intent error = new Intent(intent).putExtra("com.velvino.lgugigibandoffln.extra.ERROR_MESSAGE", "File exists: " + file);
			broadcast(error, "ERROR", 0, 0);
			return;
		}
		broadcast(intent, "DOWNLOADING", 0, 0);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Codes outside 2xx, such as 404, take the same ERROR path as I/O failures.
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.velvino.lgugigibandoffln.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared: "text/html; charset=utf-8" becomes "text/html", so
			// list entries must be lower case and carry no parameters.
			if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type: " + contentType);
			}
			// -1 when the server sends no length, and then passed on as TOTAL_BYTES.
			long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			// Starting at 0 makes the first chunk always broadcast PROGRESS.
			long lastProgressTime = 0;
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, count);
					progressBytes += count;
					long now = System.currentTimeMillis();
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
						lastProgressTime = now;
						broadcast(intent, "PROGRESS", progressBytes, totalBytes);
					}
				}
			}
			// The throttle may have skipped the last chunks, so the final count is sent once more;
			// DOWNLOADED follows only after both streams are closed.
			broadcast(intent, "PROGRESS", progressBytes, totalBytes);
			broadcast(intent, "DOWNLOADED", progressBytes, totalBytes);
		} catch (IOException e) {
			// Removes a partial file, and with OVERWRITE also any file that was there before.
			file.delete();
			Intent error = new Intent(intent).putExtra("com.velvino.lgugigibandoffln.extra.ERROR_MESSAGE", e.toString());
			broadcast(error, "ERROR", 0, 0);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
