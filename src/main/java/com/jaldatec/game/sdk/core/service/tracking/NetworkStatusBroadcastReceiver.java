package com.jaldatec.game.sdk.core.service.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jaldatec.game.sdk.utils.Ln;

/**
 * Tracks connectivity in the static networkType and turns each change into a "disconnect",
 * "reconnect" or "ping" start of SquarTrackingService. A shutdown broadcast stops that service
 * instead.
 */
public class NetworkStatusBroadcastReceiver extends BroadcastReceiver {

	// type of the last known active connection, -1 when not connected
	private static int networkType = -1;
	
	/**
	 * Seeds networkType from the current connection so the first connectivity broadcast compares
	 * against real state. Without it, an already connected device reports "reconnect".
	 */
	public static void initNetworkStatus(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    	networkType = -1;
        if (networkInfo != null) {
        	Ln.i("Init: ACTIVE NetworkInfo: " + networkInfo.toString());
	        if(networkInfo.isConnected()){
	        	// let's pretend we've never been disconnected
	        	networkType = networkInfo.getType();
	        }
        }
	}

	@Override
	public void onReceive(Context context, Intent i) {
		Ln.i("onReceive " + i.getAction());
		if(i.getAction().equals(Intent.ACTION_SHUTDOWN)) {
			Ln.i("stop service");
			Intent intent = new Intent(context, SquarTrackingService.class);
			context.stopService(intent);
			return;
		} else if (!i.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			return;
		}

		final Intent intent = new Intent(context, SquarTrackingService.class);

		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        // see if we were connected previously
        boolean wasConnected = networkType != -1;
        // There are four cases. Connected to not connected sends "disconnect". Connected with a
        // new type, including coming from -1, sends "reconnect". The same type sends "ping".
        // Staying disconnected starts nothing.
        if (wasConnected && !isConnected) {
        	Ln.i("we got disconnected");
        	// remember the last known state
        	networkType = -1;
        	// inform tracking service about it
        	intent.setAction("disconnect");
        } else if (isConnected && (networkInfo.getType() != networkType)) {
        	// we've reconnected
        	// were we disconnected?
        	// or was it only switch between connection types?
        	Ln.i("we got (re)connected: " + networkInfo.toString());
        	networkType = networkInfo.getType();
	    	// inform tracking service about it
	        intent.setAction("reconnect");
        } else if (isConnected && (networkInfo.getType() == networkType)) {
        	// we are connected 
        	Ln.i("we stay connected, sending a ping");
        	// inform tracking service about it
	        intent.setAction("ping");
        } else {
        	return;
        }
        
		context.startService(intent);
	}
}
