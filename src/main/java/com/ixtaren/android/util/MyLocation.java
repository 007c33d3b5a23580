/*
 * Gets one location fix from the GPS and network providers within a timeout. getLocation registers
 * a listener on each enabled provider and starts a timer. The first fix that meets the accuracy
 * limit cancels the timer, is reported to the LocationResult and removes both listeners. If the
 * timer fires first, GetLastLocation removes the listeners and reports the newer last known
 * location of the two providers, or null. cancelTimer stops both paths.
 */
package com.ixtaren.android.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class MyLocation {
    
    Timer mLocationTimer; 
    LocationResult locationResult;
    boolean gps_enabled=false;
    boolean network_enabled=false;
    
    float desired_accuracy = 0;
    int timeout = 20;
    
    LocationManager mLocationManager;
    
    /**
     * Returns false, and never calls back, when neither provider is enabled. A desired accuracy of
     * 0 accepts the first fix; the timeout is in seconds. requestLocationUpdates without a Looper
     * delivers on the calling thread's looper, so this must be called from a thread that has one,
     * such as the main thread.
     */
    public boolean getLocation(Context context, LocationResult result, float desired_accuracy_meters, int timeout_secs)
    {
        this.desired_accuracy = desired_accuracy_meters;
        this.timeout = timeout_secs;
        //I use LocationResult callback class to pass location value from MyLocation to user code.
        locationResult = result;
        if(mLocationManager == null)
        	mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        //exceptions will be thrown if provider is not permitted.
        try{gps_enabled=mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
        try{network_enabled=mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}

        //don't start listeners if no provider is enabled
        if(!gps_enabled && !network_enabled)
            return false;

        if(gps_enabled)
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
        if(network_enabled)
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
        mLocationTimer = new Timer();
        // Seconds to milliseconds: the default 20 becomes 20000.
        mLocationTimer.schedule(new GetLastLocation(), this.timeout * 1000);
        return true;
    }   
    
    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) { 
        	// Fixes less accurate than the limit are ignored and the listener keeps waiting: with
        	// a limit of 50 m, a fix reported at 80 m is skipped and one at 30 m is taken.
        	if(MyLocation.this.desired_accuracy > 0 && location.getAccuracy() > MyLocation.this.desired_accuracy) {
        		return;
        	}
        	// The timer is cancelled before reporting, which stops a pending fallback from
        	// reporting as well.
        	mLocationTimer.cancel(); 
            locationResult.gotLocation(location);
            mLocationManager.removeUpdates(this);
            mLocationManager.removeUpdates(locationListenerNetwork);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
     
    LocationListener locationListenerNetwork = new LocationListener() {
        // Same rule as the GPS listener, with the two listeners' roles swapped.
        public void onLocationChanged(Location location) {
        	if(MyLocation.this.desired_accuracy > 0 && location.getAccuracy() > MyLocation.this.desired_accuracy) {
        		return;
        	}
            mLocationTimer.cancel();
            locationResult.gotLocation(location);
            mLocationManager.removeUpdates(this);
            mLocationManager.removeUpdates(locationListenerGps);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
     
    /**
     * Stops a pending timeout and both listeners; each field is checked for null, so this also
     * works before any getLocation call.
     */
    public void cancelTimer(){
        if(mLocationTimer != null)
        	mLocationTimer.cancel();
        if(mLocationManager != null) {
        	mLocationManager.removeUpdates(locationListenerGps);
        	mLocationManager.removeUpdates(locationListenerNetwork);
        }
    }
     
    /**
     * Runs on the Timer's own background thread, so from here gotLocation is called off the thread
     * the listeners deliver on.
     */
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
             mLocationTimer.cancel();
             MyLocation.this.mLocationManager.removeUpdates(locationListenerGps);
             MyLocation.this.mLocationManager.removeUpdates(locationListenerNetwork);

             Location net_loc=null, gps_loc=null;
             if(gps_enabled)
                 gps_loc = MyLocation.this.mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
             if(network_enabled)
                 net_loc = MyLocation.this.mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
             
             //if there are both values use the latest one
             if(gps_loc!=null && net_loc!=null){
                 // The newer fix wins by getTime: a GPS time of 1000 against a network time of 900
                 // reports GPS, and equal times report the network fix.
                 if(gps_loc.getTime()>net_loc.getTime())
                     locationResult.gotLocation(gps_loc);
                 else
                     locationResult.gotLocation(net_loc);
                 return;
             }

             if(gps_loc!=null){
                 locationResult.gotLocation(gps_loc);
                 return;
             }
             if(net_loc!=null){
                 locationResult.gotLocation(net_loc);
                 return;
             }
             // Neither provider had a last known location, so the result is null.
             locationResult.gotLocation(null);
        }
    }

     /**
      * Callback for the single result; the location is null when the timeout path finds nothing.
      */
     public static abstract class LocationResult{
        public abstract void gotLocation(Location location);
    }
}
