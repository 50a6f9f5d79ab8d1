/*
 * Sets up one Robolectric application with a single created UmbrellaAlertService and gives that
 * instance's binder to every bindService on the app, so screens, service and tests share one
 * object. Each test makes a new Phone and drives screens through open, tapIcon and next, which all
 * run the main looper before returning. It then calls close to take down a finished screen or a
 * self-stopped service as the system would.
 */
package com.ixbevik.ua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the phone's part that Robolectric leaves to the caller: UmbrellaAlertService is created and
 * its binder handed to every bindService, the running-service list, and the screens that the app
 * asks for and closes.
 */
class Phone {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * create() has already run onCreate; tests call start on service.get() and read its shadow, so
	 * this one instance is the service under test.
	 */
	final ServiceController<UmbrellaAlertService> service = Robolectric.buildService(UmbrellaAlertService.class).create();
	private final ComponentName serviceName = new ComponentName(app, UmbrellaAlertService.class);

	Phone() {
		// Binding to this instance's binder makes a screen's connection see the state the tests
		// gave service, not a second service.
		shadowOf(app).setComponentNameAndServiceForBindService(serviceName, service.get().onBind(new Intent(app, UmbrellaAlertService.class)));
	}

	/** Lists the service among the running ones, as ActivityManager does once it has been started. */
	void serviceRunning() {
		RunningServiceInfo info = new RunningServiceInfo();
		info.service = serviceName;
		ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// setServices replaces the whole list, so this service is the only one reported as
		// running.
		shadowOf(manager).setServices(Collections.singletonList(info));
	}

	/** Opens the screen for an intent, as Android does when the app or another program asks. */
	<T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		// setup() takes the screen through create, start, resume and visible; idle then runs what
		// those steps posted to the main looper.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		idle();
		return controller;
	}

	/** The launcher icon tapped: StartupActivity gets the launcher's intent, then window focus. */
	ActivityController<StartupActivity> tapIcon() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Focus is given only after the screen has been set up and drawn, so code run on focus
		// sees a resumed, laid-out screen.
		return open(StartupActivity.class, launch).windowFocusChanged(true);
	}

	/** Opens the screen that the app asked for last. */
	ActivityController<UmbrellaAlertActivity> next() {
		// getNextStartedActivity consumes the intent, so each started screen is opened only once.
		return open(UmbrellaAlertActivity.class, shadowOf(app).getNextStartedActivity());
	}

	/** Ends a screen that finished itself, and then the service if it stopped itself. */
	void close(ActivityController<?> screen) {
		// A screen that did not finish stays resumed for later checks; a finished one goes through
		// pause, stop and destroy in Android's order.
		if (screen.get().isFinishing()) screen.pause().stop().destroy();
		// A service that is still running is left alive, so later checks can still read its state.
		if (shadowOf(service.get()).isStoppedBySelf()) service.destroy();
	}

	void idle() {
		// Runs every message already queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
