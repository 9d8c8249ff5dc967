/*
 * Ad banner placement and license checks. Registrations are read from a content provider exposed
 * by a separate pro package, but only when that package is installed and signed with the same
 * certificates as this app. isPaidVersion and isPro compute their answer once and keep it in
 * static fields for the life of the process. After reading, both ask the system to kill the pro
 * package's background processes on API 8 and later.
 */
package ru.qualatix.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.model.Account;

public class RegistrationTools {

	public static final String ALL = "all";
	private static Boolean paid = null;
	private static Boolean pro = null;
	
	public static AdView addAdView(Activity ctx, ViewGroup parent, Integer pos){
		return addAdView(ctx, parent, pos, AdSize.BANNER);
	}

	/**
	 * Adds a full-width banner at the given child index, or at the end when pos is null, and
	 * starts loading an ad.
	 */
	public static AdView addAdView(Activity ctx, ViewGroup parent, Integer pos, AdSize banner){
		AdView ads = new AdView(ctx, banner, "YOUR_ADMOB_PUBLISHER_ID");
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ads.setLayoutParams(params);
        if (pos==null) parent.addView(ads); else parent.addView(ads, pos);
        ads.loadAd(new AdRequest());		
		return ads;
	}
	
	public static void removeAdView(AdView ads, ViewGroup parent){
		parent.removeView(ads);
	}

	private static List<String> getRegistered(Context ctx) {
		if (!isProInstalled(ctx)) return Collections.emptyList();
		
		final List<String> registered = new LinkedList<String>();
		final Uri regUri = Uri.parse("content://ru.qualatix.myreader.Reg/reg");
		// The 'mail' column of each row is collected in order.
		final Cursor cursor = ctx.getContentResolver().query(regUri, new String[]{"mail"} , null,null,null);
		try{
			while (cursor.moveToNext()){
				registered.add(cursor.getString(0));
			}
		}finally{
			cursor.close();
		}

		return registered;
	}
	
	public static boolean isPaidVersion(Context ctx){
		if (paid!=null) return paid;
		final List<String> registered = getRegistered(ctx);
		// Only the literal entry ALL makes this paid, and the first answer is cached, even when it
		// is false.
		paid = registered.contains("all");
		if (Build.VERSION.SDK_INT>=8){
			final ActivityManager am = (ActivityManager)ctx.getSystemService(Activity.ACTIVITY_SERVICE);
			am.killBackgroundProcesses("ru.qualatix.myreaderpro");
		}
		return paid;
	}

	/**
	 * Reads only the cached value: true when it is true, or when it is false and the pro package
	 * is not installed; false when isPro has not run yet.
	 */
	public static boolean isProCached(Context ctx){
		if (pro!=null){
			if (pro) return true;
			if (!isProInstalled(ctx)) return true;
		}
		return false;
	}
	
	public static boolean isPro(Context ctx){
		// A cached true is final; a cached false is recomputed only while the pro package is
		// installed.
		if (pro!=null){
			if (pro) return true;
			if (!isProInstalled(ctx)) return false;
		}
		
		pro = false;
		
		final List<String> registered = getRegistered(ctx);
		final boolean paidVersion = registered.contains(ALL);
		if (paidVersion) pro = true;
		
		// Otherwise the first registration grants pro if it matches any account label, ignoring
		// case.
		if (!pro && registered.size()>0){
			final String reg = registered.get(0);
			final List<Account> accounts = ValraZo.getReadDao().fetchAllAccounts();
			for (Account account : accounts) {
				if (account.label.equalsIgnoreCase(reg)) pro = true;
			}
		}
		if (Build.VERSION.SDK_INT>=8){
			final ActivityManager am = (ActivityManager)ctx.getSystemService(Activity.ACTIVITY_SERVICE);
			am.killBackgroundProcesses("ru.qualatix.myreaderpro");
		}
		return pro;
	}
	
	private static boolean isProInstalled(Context ctx){
		PackageInfo thisApk;
		boolean installed;
		try {
			thisApk = ctx.getPackageManager().getPackageInfo("ru.qualatix.myreader", PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Strange error. Can't find package with name=ru.qualatix.myreader");
		}
		PackageInfo proApk;
		try {
			proApk = ctx.getPackageManager().getPackageInfo("ru.qualatix.myreaderpro", PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		// Both signature arrays must hold equal certificates in the same order.
		installed = Arrays.equals(thisApk.signatures, proApk.signatures);
		return installed;
	}
	
}
