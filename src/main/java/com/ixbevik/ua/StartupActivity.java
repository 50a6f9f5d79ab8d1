/*
 * Decides where each launch goes. If the alert service is already running and the launch is an
 * NDEF discovery carrying a tag id, or a send action, it binds to the service and hands over the
 * tag id or triggers the receive path, then unbinds and finishes. Otherwise it waits for the first
 * window focus, measures the layout to set the shared scale factors, and opens the main settings
 * screen.
 */
package com.ixbevik.ua;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.LinearLayout;

public class StartupActivity extends Activity {
	/**
	 * Cleared when the launch is handed to the service, so the focus callback does not also open
	 * the main screen.
	 */
	private boolean _startMain = true;
	private String _tagid = "";
	private UmbrellaAlertService _umbrellaAlertService = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(UmbrellaAlertModule.isServiceRunning(this)) {
			Intent intent = getIntent();
			if(intent != null && intent.getAction() != null) {
				if(intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
					byte[] tagarray = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
					if(tagarray != null) {
						_tagid = "";
						// Each id byte becomes two uppercase hex digits, so bytes 0x04 and 0xA1
						// give "04A1". This is the same id form the tag list holds.
						for (byte id : tagarray) { 
							_tagid += String.format("%02X", id);
						}
						Intent service = new Intent(this, UmbrellaAlertService.class);
						bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
						_startMain = false;
					}
				}
				else if(intent.getAction().equals(Intent.ACTION_SEND)) {
					_tagid = "";
					Intent service = new Intent(this, UmbrellaAlertService.class);
					bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
					_startMain = false;
				}
			}
		}
		
		setContentView(R.layout.startup);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			UmbrellaAlertService.UmbrellaAlertBinder binder = (UmbrellaAlertService.UmbrellaAlertBinder)service;
			_umbrellaAlertService = binder.getService();
			// An empty id marks the send-action launch, which takes the receive path instead of a
			// tag lookup.
			if(_tagid.length() > 0) _umbrellaAlertService.findTag(_tagid);
			else _umbrellaAlertService.receiveAlerm();
			unbindService(serviceConnection);
			finish();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			_umbrellaAlertService = null;
		}
	};
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		LinearLayout startView = (LinearLayout)findViewById(R.id.startView);
		// Scale factors relative to a 320 by 480 design grid, which the main screen's layout code
		// reads. A 640 pixel wide view gives dpWidth 2.0. The main screen is opened only after
		// this measurement, so it gets real values.
		UmbrellaAlertModule.dpWidth = startView.getWidth() / 320.0f;
		UmbrellaAlertModule.dpHeight = startView.getHeight() / 480.0f;
		if(_startMain) {
			_startMain = false;
			Intent intent = new Intent(this, UmbrellaAlertActivity.class);
			startActivity(intent);
			finish();
		}
	}
}
