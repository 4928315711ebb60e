// Stand-in of the ANT+ plugin: the states of a sensor's connection.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState {
	DEAD, SEARCHING, TRACKING
}
