// Stand-in of the Samsung Accessory SDK: the service's socket to one connected watch.
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class v_2 {
	volatile SAPeerAgent peerAgent;   // the connected watch, null when there is none

	protected v_2(String name) {
	}

	/** data the watch sent on a channel */
	public abstract void p(int channelId, byte[] data);

	/** the connection to the watch is lost */
	protected abstract void q(int result);

	/** sends data to the watch on a channel */
	public void r(int channelId, byte[] data) throws IOException {
		SAPeerAgent watch = peerAgent;
		if (watch == null)
			throw new IOException("no watch connected");
		watch.receive(channelId, data);
	}
}
