/*
 * Pulls a URL's raw reply text for callers that run it off the main thread, such as the home list
 * task, and that parse the text themselves.
 */
package com.ixlerex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL with a GET and gives back the reply's body as text. A failed request gives back
 * an empty string, never null, so callers' parsing fails with a JSONException.
 */
public class JSONParser {

	public String getJSONFromUrl(String url) {
		try {
			HttpURLConnection httpConn = (HttpURLConnection) new URL(url).openConnection();
			httpConn.setRequestMethod("GET");
			InputStream inputStream = httpConn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bufferLength;
			// read returns -1 at the end of the stream, which ends the loop; each pass copies only
			// the bytes just read.
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				body.write(buffer, 0, bufferLength);
			}
			inputStream.close();
			// Decoding once, after all chunks are joined, keeps a UTF-8 character that spans two
			// 1024-byte reads intact.
			return body.toString("UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
