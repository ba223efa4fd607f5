package uk.ac.sytero.fxlibraryapp.service;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Posts the patron details to the library service and returns the response
 * as a JSONArray, or null when it cannot be read.
 */
public class HttpURLConnectionHandler {
	/**
	 * The path given to sendText is appended as is, so it should not start with a slash.
	 */
	protected String urlG = "https://library.university.example/japp/";

	String result = "";
	public String errormessage = "FUBAR";

	public JSONArray sendText(String path, String psurname, String pbarcode,
			String itemid) {
		try {

			URL url = new URL(urlG + path);

			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();

			// Set to POST
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");

			DataOutputStream output = new DataOutputStream(
					connection.getOutputStream());

			// Each value is form-encoded as UTF-8, so any surname reaches the server as typed.
			output.writeBytes("psurname=" + URLEncoder.encode(psurname, "UTF-8"));
			output.writeBytes("&pbarcode=" + URLEncoder.encode(pbarcode, "UTF-8"));
			output.writeBytes("&item_id=" + URLEncoder.encode(itemid, "UTF-8"));

			output.flush();
			output.close();

			// Response from server will be stored in
			// response variable.
			InputStream inputStream;

			// getInputStream throws for HTTP error statuses, sending control to the catch block.
			inputStream = connection.getInputStream();

			// combine response into string
			BufferedReader rd;
			rd = new BufferedReader(new InputStreamReader(inputStream));

			String line;
			StringBuffer response;

			response = new StringBuffer();
			while ((line = rd.readLine()) != null) {
				response.append(line);
				// Line breaks become '\r', which JSON treats as whitespace between tokens, so
				// parsing is unaffected.
				response.append('\r');
			}
			rd.close();

			result = response.toString();

			// The response must be a top-level JSON array. Anything else throws and is caught
			// below.
			return new JSONArray(result);
		} catch (Exception e) {
			// Every network or parse failure ends here. "error" is not a JSON array, so the
			// constructor throws and null is returned, which callers must handle.
			JSONArray jsonArray = null;
			try {
				jsonArray = new JSONArray("error");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return jsonArray;
		}

	}
}
