/*
 * Scans barcodes from the camera preview and turns a decoded code into an item screen. onResume
 * opens the camera and registers this class for preview frames, and surfaceCreated shows the
 * preview on the layout's surface. Each frame goes to the shared reader. The first hit stores the
 * code and its format, raises the looking flag and starts MyAsyncTask, which posts them with the
 * saved reader through getThisRecord on a worker thread. It then clears the flag and, when a
 * result is held, opens MainItemActivity with the first record's ids. onPause detaches the
 * callback and releases the camera.
 */
package uk.ac.sytero.fxlibraryapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decodes a barcode in the camera preview, looks it up with scanitem.php and opens its item in
 * MainItemActivity; a button leads to typing the code instead. The reader comes from the settings.
 */
public class CameraActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

	/**
	 * The reader's surname and barcode, set from the default preferences in onCreate; the
	 * placeholders stay when nothing is saved.
	 */
	public String psurname = "SURNAME";
	public String pbarcode = "BARCODE";
	/**
	 * Text and format name of the latest decoded code, which MyAsyncTask posts to the server.
	 */
	public String ScannedBarcode = "0", ScannedSymbol = "";
	/**
	 * The latest lookup result. It is written on the worker thread and read in onPostExecute, and
	 * it is null until a lookup has run.
	 */
	public JSONArray message = null;
	private Camera camera;
	/**
	 * One reader is kept for all frames, so none is built per frame.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	// Frames are ignored while a code is being looked up.
	private boolean looking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setAppTheme(this);
		setContentView(R.layout.activity_camera);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// trim drops spaces around the saved values; a missing key gives the placeholder.
		psurname = prefs.getString("SURNAME", "SURNAME").trim();
		pbarcode = prefs.getString("BARCODE", "BARCODE").trim();
		((SurfaceView) findViewById(R.id.cameraPreview)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera is opened on every resume because onPause releases it; surfaceCreated relies
		// on this field being set.
		camera = Camera.open();
		camera.setPreviewCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The callback is cleared before release so that no frame is delivered for a released
		// camera.
		camera.setPreviewCallback(null);
		camera.release();
		// Nulling the field means only a fresh onResume can use a camera again.
		camera = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Frames only reach onPreviewFrame once the preview has a display and has been
			// started.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	// Each preview frame is NV21, whose first width x height bytes are the luminance.
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// While a lookup runs, frames are dropped, so one decoded code starts only one task.
		if (looking) {
			return;
		}
		Camera.Size size = cam.getParameters().getPreviewSize();
		try {
			// The luminance source covers the whole frame from the top-left corner, unmirrored.
			// For a 640 x 480 preview it reads the first 307200 bytes. HybridBinarizer turns it to
			// black and white for the reader. A frame with no code throws NotFoundException.
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, 0, 0, size.width, size.height, false))));
			ScannedBarcode = result.getText();
			// The format's enum name, such as EAN_13, is sent to the server as symbol.
			ScannedSymbol = result.getBarcodeFormat().toString();
			((TextView) findViewById(R.id.scanText)).setText(ScannedBarcode);
			// The flag is raised before execute, so frames already queued are skipped.
			looking = true;
			new MyAsyncTask().execute();
		} catch (NotFoundException e) {
			// no barcode in this frame
		}
	}

	/**
	 * Opens the typed-code screen, passing the reader under SURNAME_MESSAGE and BARCODE_MESSAGE.
	 */
	public void getManualCode(View view) {
		Intent i = new Intent(this, GetManualCodeActivity.class);
		i.putExtra("SURNAME_MESSAGE", psurname);
		i.putExtra("BARCODE_MESSAGE", pbarcode);
		startActivity(i);
	}

	/**
	 * One lookup. The dialog opens on the main thread, the request runs on a worker thread and the
	 * result is handled back on the main thread.
	 */
	private class MyAsyncTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// The final true makes the dialog indeterminate, with no progress amount.
			dialog = ProgressDialog.show(CameraActivity.this, "Please wait..", "  Finding item..", true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// When offline, no request is made and the no-network screen replaces this one;
			// message keeps its earlier value.
			if (AppStatus.getInstance(CameraActivity.this).isOnline(CameraActivity.this)) {
				message = getThisRecord(psurname, pbarcode, ScannedBarcode, ScannedSymbol);
			} else {
				startActivity(new Intent(CameraActivity.this, NoNetworkActivity.class));
				finish();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			// The flag is cleared whatever the outcome, so later frames can scan again.
			looking = false;
			if (message == null) {
				return;
			}
			// An unknown code has no ids, which MainItemActivity shows as not in the catalog.
			JSONObject item = message.length() > 0 ? message.optJSONObject(0) : new JSONObject();
			Intent i = new Intent(CameraActivity.this, MainItemActivity.class);
			i.putExtra("SURNAME_MESSAGE", psurname);
			i.putExtra("BARCODE_MESSAGE", pbarcode);
			// optString gives ERROR when a key is absent, as it always is for the empty object
			// above.
			i.putExtra("ITEMID", item.optString("ITEM_ID", "ERROR"));
			i.putExtra("BIBID", item.optString("BIB_ID", "ERROR"));
			startActivity(i);
		}
	}

	/**
	 * Looks a scanned or typed code up: the item with that barcode, else that ISBN. Gives an empty
	 * array, never null, when the request fails.
	 */
	public static JSONArray getThisRecord(String psurname, String pbarcode, String code, String symbol) {
		// results stays empty when the request throws or the status is not 200. An empty string
		// fails to parse, so the caller gets an empty array.
		String results = "";
		try {
			URL urlObj = new URL("https://library.example/JApp/scanitem.php");
			HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
			conn.setReadTimeout(15000);
			// Both limits are 15 seconds. A stalled connect or read throws, and the catch below
			// handles it.
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Uri.Builder percent-encodes each value, so a surname "Ab Cd" goes into the form body
			// as psurname=Ab%20Cd.
			String query = new Uri.Builder()
					.appendQueryParameter("psurname", psurname)
					.appendQueryParameter("pbarcode", pbarcode)
					.appendQueryParameter("barcode", code)
					.appendQueryParameter("symbol", symbol)
					.build().getEncodedQuery();
			BufferedWriter postout = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
			postout.write(query);
			// Closing the writer finishes the body; getResponseCode then waits for the reply.
			postout.close();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					// Each line gets its newline back; JSON parsing ignores it.
					sb.append(line + "\n");
				}
				results = sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			return new JSONArray(results);
		} catch (JSONException e) {
			return new JSONArray();
		}
	}
}
