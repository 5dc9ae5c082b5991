package kr.co.jaldelor.flashlight;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MainApplication extends Application {
	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.
	}

	/**
	 * Only touched inside the synchronized getTracker, so two threads asking for the same name at
	 * once still get one shared tracker.
	 */
	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

	/** Creates the tracker for a name on first use and hands the same one back afterwards. */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTrackers.put(trackerId, analytics.newTracker(getString(R.string.ga_tracking_id)));
		}
		return mTrackers.get(trackerId);
	}
}
