// Stand-in of the ANT+ plugin: the results of a request for access or of a search.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestAccessResult {
	SUCCESS, SEARCH_TIMEOUT, OTHER_FAILURE, CHANNEL_NOT_AVAILABLE, DEPENDENCY_NOT_INSTALLED, ADAPTER_NOT_DETECTED
}
