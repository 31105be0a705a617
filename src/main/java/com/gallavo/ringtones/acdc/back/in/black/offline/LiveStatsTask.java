/*
 * Fetches and parses a stream server's statistics page on a background thread, then reports the
 * result on the main thread. doInBackground leaves the URL and an error code in fields that
 * onPostExecute reads afterwards. A failure is reported as onError followed by LiveStats.empty(),
 * so listeners always get one onStatsReceived call.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a stream server's SHOUTcast statistics page (host:port/7.html) for a stream URL. Error
 * codes: -1 the page is not a statistics page, -2 the server could not be read, -3 a number in it
 * is not a number.
 */
class LiveStatsTask extends TrackInfoTask<String, LiveStats> {

	private final LiveStatsListener listener;
	/**
	 * Both fields are written in the background and read in onPostExecute, which runs after
	 * doInBackground returns.
	 */
	private String url;
	private int errorCode;

	LiveStatsTask(LiveStatsListener listener) {
		this.listener = listener;
	}

	@Override
	protected LiveStats doInBackground(String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			// A SHOUTcast v1 server sends the stream itself to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Ten seconds to connect and ten seconds per read keep a dead server from holding the
			// task.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				// Reading stops once at least 64 KiB is collected; the check comes before each
				// write, so the page can exceed that by up to one 4096-byte buffer.
				for (int n; (n = in.read(buffer)) != -1 && page.size() < 65536; ) {
					page.write(buffer, 0, n);
				}
			} finally {
				connection.disconnect();
			}
			// ISO-8859-1 maps every byte to one character, so any bytes decode without error.
			return parse(page.toString("ISO-8859-1"));
		} catch (NumberFormatException e) {
			// A field that is not an integer gives -3; other read or URL failures fall to -2.
			errorCode = -3;
		} catch (IOException | RuntimeException e) {
			errorCode = -2;
		}
		return null;
	}

	/** currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
	private LiveStats parse(String page) {
		String lower = page.toLowerCase();
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		// The split limit of 7 keeps commas inside the title, e.g. "<body>3,1,10,100,5,128,A - B,
		// Live</body>" gives the title "A - B, Live". Offset 6 skips the "<body>" tag.
		String[] fields = start < 0 || end < start ? new String[0] : page.substring(start + 6, end).split(",", 7);
		// No body or fewer than seven fields means the page is not a statistics page, and -1 is
		// reported.
		if (fields.length < 7) {
			errorCode = -1;
			return null;
		}
		LiveStats stats = new LiveStats();
		stats.currentListeners = Integer.parseInt(fields[0].trim());
		stats.streamStatus = Integer.parseInt(fields[1].trim());
		stats.peakListeners = Integer.parseInt(fields[2].trim());
		stats.maxListeners = Integer.parseInt(fields[3].trim());
		stats.uniqueListeners = Integer.parseInt(fields[4].trim());
		stats.bitrate = Integer.parseInt(fields[5].trim());
		stats.songTitle = fields[6].trim();
		return stats;
	}

	@Override
	protected void onPostExecute(LiveStats stats) {
		// On failure the listener gets the error and then the shared empty statistics instead of
		// null.
		if (stats == null) {
			listener.onError(url, errorCode);
			stats = LiveStats.empty();
		}
		listener.onStatsReceived(stats);
	}
}
