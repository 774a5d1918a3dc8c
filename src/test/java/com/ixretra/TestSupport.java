package com.ixretra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** What the phone's host does for the tests: the network, the main looper and finding views. */
class TestSupport {
	/** Makes Wi-Fi (SSID "Boat") the active network, connected or not, and returns its info. */
	static NetworkInfo wifi(boolean connected) {
		Context context = RuntimeEnvironment.getApplication();
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		// Arguments: detailed state, Wi-Fi type, subtype 0, available, then state.
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state);
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		// getSSID() gives "\"Boat\"", which is why the lobby message shows it quoted.
		shadowOf(wifiInfo).setSSID("Boat"); // getSSID() gives it quoted, as Android does
		shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
		return info;
	}

	/** Runs the main looper until cond holds, for at most 15 s. */
	static void waitFor(BooleanSupplier cond) {
		// The condition is checked once more after the deadline before the test fails.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idle first, so work posted before the call is done before the check. waitFor(() ->
			// true) uses this to run the looper once.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Lets callers and lambdas skip the checked exception. An interrupt ends the test.
			throw new RuntimeException(e);
		}
	}

	/** The first view under root that matches, or null. */
	@SuppressWarnings("unchecked")
	static <T extends View> T find(View root, Class<T> type, Predicate<T> match) {
		// Depth-first, and root is tested before its children.
		if (type.isInstance(root) && match.test((T) root)) {
			return (T) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static TextView withText(View root, String text) {
		// Exact, case-sensitive match. contentEquals also accepts styled text.
		return find(root, TextView.class, v -> text.contentEquals(v.getText()));
	}
}
