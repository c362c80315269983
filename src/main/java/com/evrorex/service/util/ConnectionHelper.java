package com.evrorex.service.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrorex.ui.framework.Session;

public class ConnectionHelper {
	/**
	 * Whether the device has an active network that is connected or connecting.
	 * 
	 * @return true if online
	 */
	public static boolean isOnline() {
        Context c = Session.getInstance().getApplicationContext();
        
        NetworkInfo netInfo = null;
        // getSystemService can return null, which then reports offline.
        if(c.getSystemService(Context.CONNECTIVITY_SERVICE) != null){
        	netInfo = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        }
        
        // A connecting network counts as online, so true does not guarantee a usable connection.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
