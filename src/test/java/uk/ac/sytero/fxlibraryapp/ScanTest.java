/*
 * Checks the two ways of finding an item by code: typing it into GetManualCodeActivity, or showing
 * it to CameraActivity's preview. Both look the code up on the stub server and start
 * MainItemActivity with the found ids and the reader's details, so the tests read the started
 * intent. An unknown or empty code still opens the item screen, which then says the item is not in
 * the catalog. The camera test feeds a synthetic preview frame through the shadow camera.
 */
package uk.ac.sytero.fxlibraryapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.sytero.fxlibraryapp.TestSupport.BARCODE;
import static uk.ac.sytero.fxlibraryapp.TestSupport.SURNAME;

import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The barcode lookups: the camera scan and the typed code, each opening its item. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/**
	 * Types the code and presses the lookup button. It then waits for the lookup to start its next
	 * screen and returns that intent without opening it.
	 */
	private static Intent typeCode(String code) {
		Intent intent = new Intent(TestSupport.context(), GetManualCodeActivity.class)
				.putExtra("SURNAME_MESSAGE", SURNAME).putExtra("BARCODE_MESSAGE", BARCODE);
		GetManualCodeActivity activity = Robolectric.buildActivity(GetManualCodeActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.manualBarcode)).setText(code);
		activity.findViewById(R.id.GetManualCodeButton).performClick();
		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void aTypedIsbnOpensItsItem() {
		Intent item = typeCode("9780000000066");
		assertEquals(MainItemActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("109", item.getStringExtra("ITEMID"));
		assertEquals("5007", item.getStringExtra("BIBID"));
		assertEquals(SURNAME, item.getStringExtra("SURNAME_MESSAGE"));
	}

	@Test
	public void anUnknownOrEmptyCodeShowsItIsNotInTheCatalog() {
		// A code the server doesn't know and an empty code both reach the item screen with the
		// not-found title. ItemTest.open waits for that title to appear.
		for (String code : new String[] { "99999", "" }) {
			MainItemActivity activity = ItemTest.open(typeCode(code));
			assertEquals("Sorry, cannot find this item in our catalog", TestSupport.text(activity, R.id.item_title));
		}
	}

	@Test
	public void offlineATypedCodeOpensTheNoNetworkScreen() {
		TestSupport.offline();
		Intent intent = new Intent(TestSupport.context(), GetManualCodeActivity.class)
				.putExtra("SURNAME_MESSAGE", SURNAME).putExtra("BARCODE_MESSAGE", BARCODE);
		GetManualCodeActivity activity = Robolectric.buildActivity(GetManualCodeActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.manualBarcode)).setText("9780000000066");
		activity.findViewById(R.id.GetManualCodeButton).performClick();
		// The lookup shows a progress dialog first. Once it closes, the no-network screen is the
		// only one started.
		TestSupport.waitForDialogToClose();
		assertEquals(NoNetworkActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aBarcodeInTheCameraPreviewOpensItsItem() throws Exception {
		// CameraActivity is built with no intent, so the reader is saved in settings first. The
		// BARCODE_MESSAGE check depends on it.
		TestSupport.saveReader(SURNAME, BARCODE);
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		// The camera is a private field, read by reflection to reach its shadow and its preview
		// size.
		Field field = CameraActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(activity);
		Camera.Size size = camera.getParameters().getPreviewSize();

		// an NV21 frame: the luminance of the barcode, then neutral colour
		BitMatrix code = new MultiFormatWriter().encode("30001003", BarcodeFormat.CODE_128, size.width, size.height / 2);
		// An NV21 frame is width*height luminance bytes followed by width*height/2 interleaved
		// chroma bytes, hence the factor 3/2. A 640x480 preview, for example, gives 460800 bytes.
		// Filling with 128 leaves the chroma neutral.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		// The luminance plane is overwritten row by row. The bars go in the middle half of the
		// image, from height/4 for the code's height, which is height/2. Dark modules are 0 and
		// all else 255, so the decoder sees full contrast; with height 480 the bars fill rows 120
		// to 359.
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				boolean dark = y >= size.height / 4 && y < size.height / 4 + code.getHeight() && code.get(x, y - size.height / 4);
				frame[y * size.width + x] = (byte) (dark ? 0 : 255);
			}
		}
		// Delivering the frame runs the preview callback at once, so the decoded text is already
		// on screen. The lookup finishes later and has to be waited for.
		shadowOf(camera).invokePreviewCallback(frame);
		assertEquals("30001003", TestSupport.text(activity, R.id.scanText));
		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent item = shadowOf(activity).getNextStartedActivity();
		assertEquals("103", item.getStringExtra("ITEMID"));
		assertEquals("5002", item.getStringExtra("BIBID"));
		assertEquals(BARCODE, item.getStringExtra("BARCODE_MESSAGE"));

		// The manual button opens the typed-code screen.
		activity.findViewById(R.id.ManualButton).performClick();
		assertEquals(GetManualCodeActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
