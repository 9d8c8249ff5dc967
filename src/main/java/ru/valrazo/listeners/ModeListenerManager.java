/*
 * Tracks whether the network counts as available for the current sync mode and tells registered
 * listeners when that answer flips. The state is static and shared: init seeds it, while
 * checkAndNotify, also run on every received broadcast, compares a fresh reading with it,
 * notifies, then stores the new value. Listeners are held through soft references, so one the
 * collector has cleared is dropped the next time a change is announced.
 */
package ru.valrazo.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seldalin.browser.InternalBrowser;
import ru.valrazo.Settings;

public class ModeListenerManager extends BroadcastReceiver {
	private static boolean online;
	private static final Set<SoftReference<ModeListener>> listeners = new HashSet<SoftReference<ModeListener>>();

	public static void addModeListener(ModeListener listener) {
		listeners.add(new SoftReference<ModeListener>(listener));
	}

	public static void init() {
		online = InternalBrowser.isNetworkAvailable(Settings.getSyncMode());
	}

	public static boolean isOnline() {
		return online;
	}

	public static void checkAndNotify() {
		boolean newOnline = InternalBrowser.isNetworkAvailable(Settings.getSyncMode());
		// Compares before overwriting, so listeners hear only real transitions and a repeat of the
		// same state notifies nobody.
		checkModeAndNotify(newOnline, online, listeners);
		online = newOnline;
	}

	private static void checkModeAndNotify(boolean newOnline, boolean online, Set<SoftReference<ModeListener>> listeners) {
		if (newOnline != online) {
			List<SoftReference<ModeListener>> toDel = new ArrayList<SoftReference<ModeListener>>();
			for (SoftReference<ModeListener> reference : listeners) {
				ModeListener modeListener = reference.get();
				if (modeListener != null) {
					modeListener.onModeChange(newOnline);
				} else {
					toDel.add(reference);
				}
			}
			for (SoftReference<ModeListener> reference : toDel) {
				ModeListenerManager.listeners.remove(reference);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		checkAndNotify();
	}
}
