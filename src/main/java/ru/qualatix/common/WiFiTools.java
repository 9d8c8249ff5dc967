package ru.qualatix.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WiFiTools {
	//	true if the active network is connected and is not a mobile one
	public static boolean isWifiConnected(Context ctx){
		final ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// Any connected type other than the mobile ones counts.
		return info!=null && info.isConnected() && info.getType()!=ConnectivityManager.TYPE_MOBILE && info.getType()!=ConnectivityManager.TYPE_MOBILE_DUN && info.getType()!=ConnectivityManager.TYPE_MOBILE_HIPRI && info.getType()!=ConnectivityManager.TYPE_MOBILE_MMS && info.getType()!=ConnectivityManager.TYPE_MOBILE_SUPL;
	}
}
