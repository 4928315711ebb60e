// Stand-in of the Samsung Accessory SDK: a watch on the watch link; a test or a run connects it, sends its commands and reads the answers.
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SAPeerAgent {
	private final SAPeerAccessory accessory;
	final int[] channelIds;
	SASocket socket;   // the service's socket once the connection is accepted

	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	public SAPeerAgent(String modelNumber, String name, int... channelIds) {
		accessory = new SAPeerAccessory(modelNumber, name);
		this.channelIds = channelIds;
	}

	public SAPeerAccessory getAccessory() {
		return accessory;
	}

	/** asks the agent for a connection, as the watch app does when it starts */
	public void connect(SAAgent agent) {
		agent.onServiceConnectionRequested(this);
	}

	/** sends a command on the watch's first channel */
	public void send(String cmd) {
		socket.onReceive(channelIds[0], cmd.getBytes());
	}

	/** the next message the service sent, waiting up to 5 s for it; null when none came */
	public String read() throws InterruptedException {
		return received.poll(5, TimeUnit.SECONDS);
	}

	/** the watch leaves: the service's socket loses its connection */
	public void disconnect() {
		SASocket lost = socket;
		socket = null;
		lost.peerAgent = null;
		lost.onServiceConnectionLost(0);
	}

	void receive(int channelId, byte[] data) throws IOException {
		for (int id : channelIds)
			if (id == channelId) {
				received.add(new String(data));
				return;
			}
		throw new IOException("no channel " + channelId + " on " + accessory.getName());
	}
}
