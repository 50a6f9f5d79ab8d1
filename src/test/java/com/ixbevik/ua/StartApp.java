/*
 * Runs the app from the launcher icon to the settings screen, renders that screen with native
 * graphics into a PNG, and prints its time, distance choice and tag count so they can be checked
 * by eye.
 */
package com.ixbevik.ua;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher icon does (mvn -q test -Dtest=StartApp): StartupActivity gets the
 * launcher's intent and window focus, then the settings screen that it asks for opens. Writes that
 * screen to target/start.png and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws IOException {
		Phone phone = new Phone();
		phone.tapIcon();
		UmbrellaAlertActivity settings = phone.next().get();

		View screen = settings.getWindow().getDecorView();
		// setup has laid out the decor view, so its width and height are the screen's size;
		// createBitmap rejects a zero size.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The path is relative to the working directory, which under Maven is the project folder.
		FileOutputStream output = new FileOutputStream("target/start.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, output);
		output.close();

		TimePicker time = (TimePicker) settings.findViewById(R.id.timePicker1);
		// %02d pads the minute, so five past seven prints as 7:05 and not 7:5.
		System.out.println(String.format("target/start.png: %d:%02d, %s, %s", time.getCurrentHour(), time.getCurrentMinute(),
				((Spinner) settings.findViewById(R.id.spinner1)).getSelectedItem(),
				((TextView) settings.findViewById(R.id.textViewRegist)).getText()));
	}
}
