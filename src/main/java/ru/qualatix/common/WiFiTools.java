package ru.qualatix.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WiFiTools {
	//	true if the active network is connected and is not a mobile one
	public static boolean isWifiConnected(Context ctx){
		final ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// 0, 2, 3, 4 and 5 are the ConnectivityManager mobile types (MOBILE, MMS, SUPL, DUN,
		// HIPRI). Any other connected type also counts.
		return info!=null && info.isConnected() && info.getType()!=0 && info.getType()!=4 && info.getType()!=5 && info.getType()!=2 && info.getType()!=3;
	}
}
