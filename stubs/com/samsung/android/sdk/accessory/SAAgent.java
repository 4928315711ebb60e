// Stand-in of the Samsung Accessory SDK: the service agent that watches connect to over the watch link.
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.util.Log;

public abstract class SAAgent extends Service {
	private final String name;
	private final Class<? extends SASocket> socketClass;
	private SAPeerAgent peerAgent;   // the watch accepted last

	protected SAAgent(String name, Class<? extends SASocket> socketClass) {
		this.name = name;
		this.socketClass = socketClass;
	}

	/** accepts a watch's connection request: opens a socket of the agent's socket class to it */
	protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
		SASocket socket;
		try {   // the socket class is an inner class of the agent
			socket = socketClass.getDeclaredConstructor(socketClass.getEnclosingClass()).newInstance(this);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		socket.peerAgent = peerAgent;
		peerAgent.socket = socket;
		this.peerAgent = peerAgent;

		onServiceConnectionResponse(peerAgent, socket, 0);
	}

	/** the id of the connected watch's channel at this index */
	protected int getServiceChannelId(int index) {
		return peerAgent.channelIds[index];
	}

	protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authenticationToken, int authenticationValue) {
	}

	protected void onError(SAPeerAgent peerAgent, String errorString, int error) {
		Log.e(name, "error " + error + ": " + errorString);
	}

	protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
	}

	protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
	}

	protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
	}
}
