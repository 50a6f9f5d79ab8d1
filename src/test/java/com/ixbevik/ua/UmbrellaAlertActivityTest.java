/*
 * Drives the settings screen directly. The start button saves setting.dat and sets a daily alarm
 * that reopens StartupActivity, and the stop button ends the service and its alarm. NFC intents
 * delivered to the open screen register a tag by writing an NDEF message to it and adding its ID
 * to tags.dat, with page memory and field loss supplied by UltralightTag.
 */
package com.ixbevik.ua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;

import nfc.UltralightTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UmbrellaAlertActivityTest {
	/**
	 * Seven-byte IDs, stored in tags.dat as upper-case hex such as 04A12233445566.
	 */
	private static final byte[] FIRST = {0x04, (byte) 0xA1, 0x22, 0x33, 0x44, 0x55, 0x66};
	private static final byte[] SECOND = {0x04, 0x0B, 0x7C, 0x01, 0x02, 0x03, 0x04};
	private Phone phone;
	private ActivityController<UmbrellaAlertActivity> settings;

	@Before
	public void setUp() {
		UmbrellaAlertModule.tagList.clear();
		phone = new Phone();
		settings = phone.open(UmbrellaAlertActivity.class, new Intent(phone.app, UmbrellaAlertActivity.class));
	}

	@Test
	public void startButtonSavesSettingsAndSetsDailyAlarm() throws IOException {
		// Two hours ahead puts the alarm in the future; near midnight the hour wraps, so 23:10
		// gives 1:10, still about 120 minutes away.
		Calendar inTwoHours = Calendar.getInstance();
		inTwoHours.add(Calendar.HOUR_OF_DAY, 2);
		int hour = inTwoHours.get(Calendar.HOUR_OF_DAY);
		int minute = inTwoHours.get(Calendar.MINUTE);
		TimePicker picker = (TimePicker) settings.get().findViewById(R.id.timePicker1);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		((Spinner) settings.get().findViewById(R.id.spinner1)).setSelection(3);

		settings.get().findViewById(R.id.button1).performClick();
		phone.close(settings);

		// setting.dat holds the hour, the minute and the spinner position, split by <ua>.
		assertEquals(hour + "<ua>" + minute + "<ua>3", read("setting.dat"));
		ScheduledAlarm alarm = alarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(24 * 60 * 60 * 1000L, alarm.getIntervalMs());
		long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
		// The alarm fires at the start of its minute, so the seconds already gone leave a little
		// under 120 minutes: at 10:15:40 with 12:15 chosen it is 119 min 20 s, and 118 leaves room
		// for the test's own run time.
		assertTrue(ahead > 118 * 60 * 1000L && ahead <= 120 * 60 * 1000L);
		// getSavedIntent reads the intent held inside the alarm's PendingIntent.
		Intent opens = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(StartupActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEND, opens.getAction());
		assertEquals("text/plain", opens.getType());
		assertFalse(shadowOf(phone.service.get()).isStoppedBySelf());
	}

	@Test
	public void alarmWaitsForTomorrowOnceItsMinuteHasCome() {
		Calendar now = Calendar.getInstance();
		// The current minute has already begun, so the alarm moves to tomorrow, between 23 and 24
		// hours ahead.
		phone.service.get().start(50, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		long ahead = alarm().getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(ahead > 23 * 60 * 60 * 1000L && ahead <= 24 * 60 * 60 * 1000L);
	}

	@Test
	public void stopButtonStopsServiceAndCancelsAlarm() {
		// The service sets an alarm first, so the stop button has one to cancel.
		phone.service.get().start(50, 7, 0);
		settings.get().findViewById(R.id.button2).performClick();
		phone.close(settings);

		assertTrue(shadowOf(phone.service.get()).isStoppedBySelf());
		assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
	}

	@Test
	public void touchedTagsAreRegisteredOnce() throws Exception {
		settings.newIntent(UltralightTag.touch(NfcAdapter.ACTION_TAG_DISCOVERED, FIRST));
		assertEquals("傘を登録しました。", ShadowToast.getTextOfLatestToast());
		assertEquals("04A12233445566<ua>", read("tags.dat"));
		assertCount("1本", R.drawable.um_01);
		byte[] written = new byte[48];
		// Pages 3 to 14 are joined in order, four bytes each, so page 3 fills bytes 0 to 3 and the
		// buffer holds 48 bytes.
		for (int page = 3; page <= 14; page++) System.arraycopy(UltralightTag.page(FIRST, page), 0, written, (page - 3) * 4, 4);
		// Page 3 is the capability container; byte 4 opens the NDEF message TLV, and byte 5 is its
		// length, 0x26 or 38 bytes.
		assertArrayEquals(new byte[] {(byte) 0xE1, 0x10, 0x06, 0x00, 0x03, 0x26}, Arrays.copyOf(written, 6));
		NdefRecord[] records = new NdefMessage(Arrays.copyOfRange(written, 6, 6 + 0x26)).getRecords();
		assertEquals("a/ua", records[0].toMimeType());
		assertEquals("android.com:pkg", new String(records[1].getType()));
		// The terminator TLV, 0xFE, follows the 38-byte message.
		assertEquals((byte) 0xFE, written[6 + 0x26]);

		settings.newIntent(UltralightTag.touch(NfcAdapter.ACTION_TAG_DISCOVERED, SECOND));
		assertEquals("04A12233445566<ua>040B7C01020304<ua>", read("tags.dat"));
		assertCount("2本", R.drawable.um_02);

		// With no writes left, any page write would throw, yet the screen answers that the tag is
		// already registered and the count stays at 2.
		UltralightTag.leaveAfter(FIRST, 0);
		settings.newIntent(UltralightTag.touch(NfcAdapter.ACTION_TAG_DISCOVERED, FIRST));
		assertEquals("登録済の傘です。", ShadowToast.getTextOfLatestToast());
		assertCount("2本", R.drawable.um_02);
	}

	@Test
	public void tagTakenAwayMidWriteIsNotRegistered() throws IOException {
		settings.newIntent(UltralightTag.touch(NfcAdapter.ACTION_TAG_DISCOVERED, SECOND));
		// The intent is built first because touch resets the write count, so a leaveAfter called
		// before it would be undone.
		Intent touched = UltralightTag.touch(NfcAdapter.ACTION_TAG_DISCOVERED, FIRST);
		// Five writes succeed and the sixth throws; with writes going up from page 3 those are
		// pages 3 to 7, so page 8 stays empty.
		UltralightTag.leaveAfter(FIRST, 5);
		settings.newIntent(touched);

		assertEquals("傘の登録に失敗しました。", ShadowToast.getTextOfLatestToast());
		assertNull(UltralightTag.page(FIRST, 8));
		// Only the earlier tag stays in the file, and the count drops back to one.
		assertEquals("040B7C01020304<ua>", read("tags.dat"));
		assertCount("1本", R.drawable.um_01);
	}

	private void assertCount(String text, int drawable) {
		assertEquals(text, ((TextView) settings.get().findViewById(R.id.textViewRegist)).getText().toString());
		ImageView picture = (ImageView) settings.get().findViewById(R.id.imageView1);
		assertEquals(drawable, shadowOf(picture.getDrawable()).getCreatedFromResId());
	}

	private ScheduledAlarm alarm() {
		// getNextScheduledAlarm also removes the alarm from the shadow's list.
		return shadowOf(alarmManager()).getNextScheduledAlarm();
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE);
	}

	private String read(String file) throws IOException {
		FileInputStream input = phone.app.openFileInput(file);
		byte[] bytes = new byte[input.available()];
		input.read(bytes);
		input.close();
		return new String(bytes);
	}
}
