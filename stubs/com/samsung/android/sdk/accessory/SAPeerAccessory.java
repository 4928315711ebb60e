// Stand-in of the Samsung Accessory SDK: the watch device behind a peer agent.
package com.samsung.android.sdk.accessory;

public class SAPeerAccessory {
	private final String modelNumber;
	private final String name;

	SAPeerAccessory(String modelNumber, String name) {
		this.modelNumber = modelNumber;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getProductId() {
		return modelNumber;
	}
}
