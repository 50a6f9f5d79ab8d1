/*
 * Holds state shared across the app's screens: the registered tag ids and the layout scale factors
 * set at startup. It also checks whether UmbrellaAlertService is currently running, which startup
 * uses to route a launch.
 */
package com.ixbevik.ua;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UmbrellaAlertModule {
	private static final String mServiceName = UmbrellaAlertService.class.getCanonicalName();
	public static ArrayList<String> tagList = new ArrayList<String>();
	public static float dpWidth;
	public static float dpHeight;
	
	public static boolean isServiceRunning(Activity activity) {
	    ActivityManager manager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
	    // Scans all running services with no count limit and matches on the alert service's full
	    // class name; no match returns false.
	    List<RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
	    Iterator<RunningServiceInfo> iterator = services.iterator();
	    while (iterator.hasNext()) {
	        RunningServiceInfo service = iterator.next();
	        if(mServiceName.equals(service.service.getClassName())) return true;
	    }
	    
	    return false;
	}
}
