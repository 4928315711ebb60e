// Stand-in of the Samsung Accessory SDK: the service's socket to one connected watch.
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
	volatile SAPeerAgent peerAgent;   // the connected watch, null when there is none

	protected SASocket(String name) {
	}

	/** data the watch sent on a channel */
	public abstract void onReceive(int channelId, byte[] data);

	/** the connection to the watch is lost */
	protected abstract void onServiceConnectionLost(int result);

	/** sends data to the watch on a channel */
	public void send(int channelId, byte[] data) throws IOException {
		SAPeerAgent watch = peerAgent;
		if (watch == null)
			throw new IOException("no watch connected");
		watch.receive(channelId, data);
	}
}
