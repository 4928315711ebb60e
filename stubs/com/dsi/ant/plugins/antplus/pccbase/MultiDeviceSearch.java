// Stand-in of the ANT+ plugin: a search that reports the sensors in range.
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MultiDeviceSearch {

	public interface SearchCallbacks {
		void onSearchStarted();
		void onDeviceFound(MultiDeviceSearchResult result);
		void onSearchStopped(RequestAccessResult reason);
	}

	public static class MultiDeviceSearchResult {
		final int number;
		MultiDeviceSearchResult(int number) { this.number = number; }
		public int getAntDeviceNumber() { return number; }
	}

	// the numbers of the sensors in range, and the searches running
	static final List<Integer> in_range = new CopyOnWriteArrayList<Integer>();
	static final List<MultiDeviceSearch> running = new CopyOnWriteArrayList<MultiDeviceSearch>();

	final SearchCallbacks callbacks;

	/**
	 * The context is unused and no device types are filtered; onSearchStarted and each
	 * onDeviceFound run inside this constructor, not later as in the ANT+ plugin.
	 */
	public MultiDeviceSearch(Context context, SearchCallbacks callbacks) {
		this.callbacks = callbacks;
		running.add(this);
		callbacks.onSearchStarted();
		for ( int number : in_range )
			callbacks.onDeviceFound(new MultiDeviceSearchResult(number));
	}

	public void close() {
		running.remove(this);
	}

	// device side, called by HeartRateSensor
	public static void deviceInRange(int number, boolean in) {
		in_range.remove((Integer)number);
		if ( !in ) return;
		in_range.add(number);
		for ( MultiDeviceSearch search : running )
			search.callbacks.onDeviceFound(new MultiDeviceSearchResult(number));
	}

	public static void stopAll(RequestAccessResult reason) {
		for ( MultiDeviceSearch search : running ) {
			running.remove(search);
			search.callbacks.onSearchStopped(reason);
		}
	}
}
