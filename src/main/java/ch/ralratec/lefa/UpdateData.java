/*
 * Sends one JSON object to a URL with an HTTP PUT on the calling thread and reports whether the
 * server answered 200. The update method relaxes StrictMode, opens a plain or TLS connection
 * depending on the URL text, writes the body, reads the status and logs failures through LEFA.
 */
package ch.ralratec.lefa;

import android.os.AsyncTask;
import android.os.StrictMode;

import ch.ralratec.lefa.activities.LEFA;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

class UpdateData extends AsyncTask<String, Void, Boolean> {

	@Override
	protected Boolean doInBackground(String... url) {
		return null;
	}

	/**
	 * Returns true only for status 200; any IOException, including ClientProtocolException, gives
	 * false. A null JSON object throws NullPointerException, which is not caught here.
	 */
	public Boolean update(String urlToUpdate, JSONObject jsonObjToUpdate) {

		// Allow network access on the calling thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		HttpURLConnection httpConnection = null;
		DataOutputStream dataWriter = null;

		// Starts true and is cleared by every failure path, so only a clean 200 keeps it.
		boolean returnValue = true;

		try {
			URL urlToRequest = new URL(urlToUpdate);
			if (urlToUpdate.contains("https")) {
				// Use the platform's certificate and host name validation
				HttpsURLConnection connection = (HttpsURLConnection) urlToRequest
						.openConnection();
				connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory
						.getDefault());
				httpConnection = connection;
			} else {
				httpConnection = (HttpURLConnection) urlToRequest
						.openConnection();
			}

			// Allow Inputs & Outputs
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);

			// Set HTTP Method
			httpConnection.setRequestMethod("PUT");

			// Set Header Information
			httpConnection.setRequestProperty("Content-Type",
					"application/json");

			// set timeout to 500 milliseconds
			httpConnection.setReadTimeout(500);
			// Both limits are 500 ms; a slower server raises SocketTimeoutException, an
			// IOException, so the call returns false.
			httpConnection.setConnectTimeout(500);

			// Open Connection
			httpConnection.connect();

			// Write Data
			dataWriter = new DataOutputStream(
					httpConnection.getOutputStream());
			// The JSON text is sent as UTF-8.
			dataWriter.write(jsonObjToUpdate.toString().getBytes("UTF-8"));
			dataWriter.flush();
			// The body must be flushed and closed before getResponseCode, which sends the request
			// and waits for the reply.
			dataWriter.close();

			// Get Response (HTTP OK)
			int responseCode = httpConnection.getResponseCode();

			// Close Connection
			httpConnection.disconnect();

			// Only 200 counts as success; a 201 or 204 reply also yields false.
			if (responseCode != 200)
				returnValue = false;

		} catch (ClientProtocolException ex) {

			returnValue = false;

			// A log level of 0 suppresses the message, but the result is still false.
			if (LEFA.logLevel != 0)
				LEFA.writeLog("Error RestfullClient.UpdateData " + urlToUpdate
						+ ", " + ex.toString());

		} catch (IOException ex) {
			returnValue = false;

			if (LEFA.logLevel != 0)
				LEFA.writeLog("Error RestfullClient.UpdateData " + urlToUpdate
						+ ", " + ex.toString());

		}
		return returnValue;
	}

}
