package uk.ac.sytero.fxlibraryapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void withoutAReaderTheStartOpensTheSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(PrefsActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void myItemsLinkSendsTheSavedReader() {
		TestSupport.saveReader("Smith", "2000123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tv_main).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DisplayActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Smith", intent.getStringExtra("SURNAME"));
		assertEquals("ALL", intent.getStringExtra("ALL"));
	}
}
