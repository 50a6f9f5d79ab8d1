/*
 * Checks the launcher start: StartupActivity sizes its layout, starts the service, finishes and
 * asks for the settings screen. That screen shows the values saved in setting.dat and tags.dat, or
 * defaults when those files are missing.
 */
package com.ixbevik.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
	private Phone phone;

	@Before
	public void setUp() {
		// tagList is static and outlives a test, so it is emptied before each one.
		UmbrellaAlertModule.tagList.clear();
		phone = new Phone();
	}

	@Test
	public void startOpensSettingsWithSavedOrDefaultValues() throws IOException {
		UmbrellaAlertActivity settings = launch();
		// With no files yet the screen shows 6:00, the 50 m choice and no tags; hour and minute
		// are joined without padding, hence 6:0.
		assertSettings(settings, "6:0", "50m離れたら通知", "0本");
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.imageView1).getVisibility());
		// The start button is 147 design units wide, scaled by dpWidth and truncated to an int.
		assertEquals((int) (UmbrellaAlertModule.dpWidth * 147), settings.findViewById(R.id.button1).getLayoutParams().width);
		assertEquals("NFCが搭載されていません。", ShadowToast.getTextOfLatestToast());
		assertEquals(UmbrellaAlertService.class.getName(), shadowOf(phone.app).getNextStartedService().getComponent().getClassName());

		// Fields are split by <ua>: hour, minute, then the position of the distance choice, so 3
		// shows the 150 m entry.
		write("setting.dat", "7<ua>30<ua>3");
		// Two IDs, each closed by <ua>, so the count is 2本 and the picture is um_02.
		write("tags.dat", "04A1<ua>BEEF<ua>");
		// Emptied again so that the second launch counts only the IDs read from tags.dat.
		UmbrellaAlertModule.tagList.clear();
		settings = launch();
		assertSettings(settings, "7:30", "150m離れたら通知", "2本");
		ImageView picture = (ImageView) settings.findViewById(R.id.imageView1);
		assertEquals(View.VISIBLE, picture.getVisibility());
		assertEquals(R.drawable.um_02, shadowOf(picture.getDrawable()).getCreatedFromResId());
	}

	private UmbrellaAlertActivity launch() {
		ActivityController<StartupActivity> startup = phone.tapIcon();
		LinearLayout startView = (LinearLayout) startup.get().findViewById(R.id.startView);
		assertTrue(startView.getWidth() > 0);
		// dpWidth and dpHeight are the start view's size over 320 by 480, compared with no
		// tolerance.
		assertEquals(startView.getWidth() / 320.0f, UmbrellaAlertModule.dpWidth, 0);
		assertEquals(startView.getHeight() / 480.0f, UmbrellaAlertModule.dpHeight, 0);
		assertTrue(startup.get().isFinishing());
		return phone.next().get();
	}

	private static void assertSettings(UmbrellaAlertActivity settings, String time, String distance, String count) {
		TimePicker picker = (TimePicker) settings.findViewById(R.id.timePicker1);
		assertEquals(time, picker.getCurrentHour() + ":" + picker.getCurrentMinute());
		assertEquals(distance, ((Spinner) settings.findViewById(R.id.spinner1)).getSelectedItem());
		assertEquals(count, ((TextView) settings.findViewById(R.id.textViewRegist)).getText().toString());
	}

	private void write(String file, String text) throws IOException {
		// MODE_PRIVATE replaces any earlier content in the app's files folder, which the next
		// launch reads.
		FileOutputStream output = phone.app.openFileOutput(file, Context.MODE_PRIVATE);
		output.write(text.getBytes());
		output.close();
	}
}
