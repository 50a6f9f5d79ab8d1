/*
 * Main settings screen. It loads the saved alert time and distance choice from setting.dat, and
 * the registered tag ids from tags.dat into the shared tag list. It sizes its views with the scale
 * factors measured at startup, then starts and binds the alert service. While in the foreground it
 * receives every NFC tag: a new tag gets the NDEF message written to it and its id saved as a
 * registered umbrella. The start button passes the chosen distance and time to the service and
 * saves them; closing the screen any other way stops the service in onDestroy.
 */
package com.ixbevik.ua;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class UmbrellaAlertActivity extends Activity implements OnClickListener {
	private UmbrellaAlertService _umbrellaAlertService = null;
	private static TimePicker _timePicker = null;
	private static Spinner _disSpinner = null;
	private static TextView _registTextView = null;
	private static ImageView _registImageView = null;
	private static ImageButton _startButton = null;
	private static ImageButton _stopButton = null;
	/**
	 * Stays true unless the start button is pressed, and decides in onDestroy whether the service
	 * is stopped.
	 */
	private boolean _stopService = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
	    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
	    // A missing adapter and a disabled one both only show a warning and the screen stays open.
	    // The system feature check picks the message: NFC switched off, or not present at all.
	    if ((adapter == null) || !adapter.isEnabled()) {
	    	if(this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC))
	    		Toast.makeText(this, "NFCが無効になっています。", Toast.LENGTH_LONG).show();
	    	else Toast.makeText(this, "NFCが搭載されていません。", Toast.LENGTH_LONG).show();
	    }
	    
	    // Defaults used when setting.dat is missing, unreadable or has the wrong number of parts:
	    // 6:00 and the second spinner entry.
	    String buf = "";
    	int spinnerindex = 1;
    	int startHour = 6;
    	int startMinute = 0;
	    try {
	    	FileInputStream input = openFileInput("setting.dat");
	    	byte readBytes[] = new byte[input.available()];
	    	input.read(readBytes);
	    	buf = (new String(readBytes)).trim();
	    	input.close();
	    } 
	    catch (FileNotFoundException e) { }
	    catch (IOException e) { }
	    if(buf.length() > 0) {
	    	// The file holds hour, minute and spinner index joined by "<ua>", such as
	    	// "6<ua>0<ua>1". Any part count other than three leaves the defaults in place.
	    	String[] parts = buf.split("<ua>", -1);
	    	if(parts.length == 3) {
	    		startHour = Integer.parseInt(parts[0]);
	    		startMinute = Integer.parseInt(parts[1]);
	    		spinnerindex = Integer.parseInt(parts[2]);
	    	}
	    }
	    
	    // The tag list is static and outlives this screen, so tags.dat is read only while the list
	    // is still empty. This avoids duplicate entries when the screen is created again.
	    if(UmbrellaAlertModule.tagList.size() == 0) {
		    buf = "";
		    try {
		    	FileInputStream input = openFileInput("tags.dat");
		    	byte readBytes[] = new byte[input.available()];
		    	input.read(readBytes);
		    	buf =  (new String(readBytes)).trim();
		    	input.close();
		    } 
		    catch (FileNotFoundException e) { }
		    catch (IOException e) { }
			if(buf.length() > 0) {
				// Each saved id ends with "<ua>", so splitting with limit -1 leaves a trailing
				// empty string, which the length check drops.
				String[] parts = buf.split("<ua>", -1);
				for(String tag: parts) {
					if(tag.length() > 0) UmbrellaAlertModule.tagList.add(tag);
				}
			}
	    }
		
	    _timePicker = (TimePicker)findViewById(R.id.timePicker1);
	    _timePicker.setIs24HourView(true);
	    _timePicker.setCurrentHour(startHour);
	    _timePicker.setCurrentMinute(startMinute);
	    
		_disSpinner = (Spinner)findViewById(R.id.spinner1);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		arrayAdapter.add("屋外に出たら通知");
		arrayAdapter.add("50m離れたら通知");
		arrayAdapter.add("100m離れたら通知");
		arrayAdapter.add("150m離れたら通知");
		arrayAdapter.add("200m離れたら通知");
		_disSpinner.setAdapter(arrayAdapter);
		_disSpinner.setSelection(spinnerindex);
		
		_registTextView = (TextView)findViewById(R.id.textViewRegist);
		_registImageView = (ImageView)findViewById(R.id.imageView1);
		SetCount();
	    
		_startButton = (ImageButton)findViewById(R.id.button1);
		_startButton.setOnClickListener(this);

		_stopButton = (ImageButton)findViewById(R.id.button2);
		_stopButton.setOnClickListener(this);

		_adapter = NfcAdapter.getDefaultAdapter(this);
		
		// Arguments are in design units: left, top, right and bottom margins, then width and
		// height, where 0 keeps the default size.
		SetLayout(_timePicker, 27, 96, 27, 0, 0, 136);
		SetLayout(_disSpinner, 16, 32, 16, 0, 0, 48);
		SetLayout(_registTextView, 24, 48, 0, 0, 64, 0);
		SetLayout(_registImageView, 0, 8, 16, 0, 0, 0);
		SetLayout(_startButton, 12, 10, 1, 12, 147, 0);
		SetLayout(_stopButton, 1, 10, 12, 12, 147, 0);
		
	    // Starting the service before binding keeps it running after this screen unbinds in
	    // onDestroy, unless that method also stops it.
	    Intent service = new Intent(this, UmbrellaAlertService.class);
	    startService(service);
	    bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Shows the tag count followed by a counter word. The image is one of ten pictures for 1 to 10
	 * tags, one shared picture for 11 or more, and hidden for none.
	 */
	private void SetCount() {
		_registTextView.setText(UmbrellaAlertModule.tagList.size() + "本", BufferType.NORMAL);
		_registImageView.setVisibility(View.VISIBLE);
		switch(UmbrellaAlertModule.tagList.size()) {
		case 0:
			_registImageView.setVisibility(View.INVISIBLE);
			break;
		case 1:
			_registImageView.setImageResource(R.drawable.um_01);
			break;
		case 2:
			_registImageView.setImageResource(R.drawable.um_02);
			break;
		case 3:
			_registImageView.setImageResource(R.drawable.um_03);
			break;
		case 4:
			_registImageView.setImageResource(R.drawable.um_04);
			break;
		case 5:
			_registImageView.setImageResource(R.drawable.um_05);
			break;
		case 6:
			_registImageView.setImageResource(R.drawable.um_06);
			break;
		case 7:
			_registImageView.setImageResource(R.drawable.um_07);
			break;
		case 8:
			_registImageView.setImageResource(R.drawable.um_08);
			break;
		case 9:
			_registImageView.setImageResource(R.drawable.um_09);
			break;
		case 10:
			_registImageView.setImageResource(R.drawable.um_10);
			break;
		default:
			_registImageView.setImageResource(R.drawable.um_11);
			break;
		}
	}
	
	private void SetLayout(View targetView, float marginLeft, float margintop, float marginRight, float marginBottom, float width, float height) {
	    // Width defaults to filling the parent and height to wrapping content; a positive width or
	    // height replaces these.
	    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    // Design units are multiplied by the scale factors and truncated. With dpHeight 1.5, the
	    // time picker's height of 136 becomes 204 pixels.
	    if(width > 0) layoutParams.width = (int)(UmbrellaAlertModule.dpWidth * width);
	    if(height > 0) layoutParams.height = (int)(UmbrellaAlertModule.dpHeight * height);
	    layoutParams.setMargins((int)(UmbrellaAlertModule.dpWidth * marginLeft), 
	    		                (int)(UmbrellaAlertModule.dpHeight * margintop), 
	    		                (int)(UmbrellaAlertModule.dpWidth * marginRight), 
	    		                (int)(UmbrellaAlertModule.dpHeight * marginBottom));
		targetView.setLayoutParams(layoutParams);
	}

	private NfcAdapter _adapter;
	@Override
	public void onPause() {
		super.onPause();
		// Foreground dispatch has to be turned off before the activity leaves the foreground,
		// matching the enable in onResume.
		if(_adapter != null) _adapter.disableForegroundDispatch(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(_adapter == null) return;
		// SINGLE_TOP returns a scanned tag to this same instance through onNewIntent instead of
		// starting a new activity. Null filters and tech lists mean every tag is delivered.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		_adapter.enableForegroundDispatch(this, pendingIntent, null, null);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindService(serviceConnection);
		// With a live binding the service stops itself; if the binding never completed, the stop
		// is sent by intent instead.
		if(_stopService && _umbrellaAlertService != null) _umbrellaAlertService.stopSelf();
		else if(_stopService) stopService(new Intent(this, UmbrellaAlertService.class));
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			UmbrellaAlertService.UmbrellaAlertBinder binder = (UmbrellaAlertService.UmbrellaAlertBinder)service;
			_umbrellaAlertService = binder.getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			_umbrellaAlertService = null;
		}
	};
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// Only intents carrying a tag id are handled. The id is built as two uppercase hex digits
		// per byte, the same form held in the tag list and tags.dat.
		byte[] tagarray = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		if(tagarray != null) {
			String tagid = "";
			for (byte id : tagarray) { 
				tagid += String.format("%02X", id);
			}
	        // An id already in the list only shows a notice; nothing is written to the tag.
	        if(UmbrellaAlertModule.tagList.contains(tagid)) {
	        	Toast.makeText(this, "登録済の傘です。", Toast.LENGTH_SHORT).show();
	        }
	        else {
				MifareUltralight ultralight = null;
				try {
					// NDEF message: a MIME record followed by an Android application record for this package
					byte[] page3  = {(byte)0xE1, 0x10, 0x06, 0x00};
					byte[] page4  = {0x03,  0x26, (byte)0x92, 0x04};
					byte[] page5  = {0x00, 0x61, 0x2F, 0x75};
					byte[] page6  = {0x61,  0x54, 0x0F, 0x0D};
					byte[] page7  = {0x61, 0x6E, 0x64, 0x72};
					byte[] page8  = {0x6F, 0x69, 0x64, 0x2E};
					byte[] page9  = {0x63, 0x6F, 0x6D, 0x3A};
					byte[] page10  = {0x70,  0x6B, 0x67, 0x63};
					byte[] page11  = {0x6F, 0x6D, 0x2E, 0x68};
					byte[] page12  = {0x61, 0x79, 0x61, 0x74};
					byte[] page13  = {0x6F, 0x2E, 0x75, 0x61};
					byte[] page14  = {(byte)0xFE, 0x00, 0x00, 0x00};
					// Pages 3 to 14 are written in order. A connect or write failure jumps to the
					// outer catch, so the id is added only after the whole message is on the tag.
					ultralight = MifareUltralight.get(tag);
					if (!ultralight.isConnected()) {
						ultralight.connect();
					}
					ultralight.writePage(3, page3);
					ultralight.writePage(4, page4);
					ultralight.writePage(5, page5);
					ultralight.writePage(6, page6);
					ultralight.writePage(7, page7);
					ultralight.writePage(8, page8);
					ultralight.writePage(9, page9);
					ultralight.writePage(10, page10);
					ultralight.writePage(11, page11);
					ultralight.writePage(12, page12);
					ultralight.writePage(13, page13);
					ultralight.writePage(14, page14);
				    // The whole list is rewritten to tags.dat, replacing the file, with each id
				    // followed by "<ua>".
				    UmbrellaAlertModule.tagList.add(tagid);
				    SetCount();
				    try {
				    	FileOutputStream output = openFileOutput("tags.dat", Context.MODE_PRIVATE);
				    	for(String tag2 : UmbrellaAlertModule.tagList) {
				    		output.write(tag2.getBytes());
				    		output.write("<ua>".getBytes());
				    	}
				    	output.close();
				    } catch (Exception e) { UmbrellaAlertModule.tagList.remove(tagid); SetCount(); throw e; }
				    Toast.makeText(this, "傘を登録しました。", Toast.LENGTH_SHORT).show();
				}
				catch (Exception e) {
					Toast.makeText(this, "傘の登録に失敗しました。", Toast.LENGTH_SHORT).show();
				}
				finally {
					// The tag connection is closed on every path; an error while closing is
					// ignored.
					try { if (ultralight != null) ultralight.close(); } catch (IOException e) { }
				}
	        }
		}
	}
	@Override
	public void onClick(View v) {
		if(v == _startButton) {
			_stopService = false;
			// The spinner position times 50 is the distance passed to the service. Position 0
			// gives 0 and position 2 gives 100, matching each entry's label.
			_umbrellaAlertService.start(_disSpinner.getSelectedItemPosition() * 50, _timePicker.getCurrentHour(), _timePicker.getCurrentMinute());
			try {
				// Written in the three-part form that onCreate reads back.
				FileOutputStream output = openFileOutput("setting.dat", Context.MODE_PRIVATE);
				output.write(String.valueOf(_timePicker.getCurrentHour()).getBytes());
				output.write("<ua>".getBytes());
				output.write(String.valueOf(_timePicker.getCurrentMinute()).getBytes());
				output.write("<ua>".getBytes());
				output.write(String.valueOf(_disSpinner.getSelectedItemPosition()).getBytes());
				output.close();
			} catch (Exception e) { Toast.makeText(this, "設定の保存に失敗しました。", Toast.LENGTH_LONG).show(); }
		}
		// Every click, start or stop, closes the screen; only the start button leaves the service
		// running.
		finish();
	}
}
