// Stand-in of the ANT+ plugin: a sensor's battery status.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum BatteryStatus {
	NEW, GOOD, OK, LOW, CRITICAL
}
