// Stand-in of the Samsung Accessory SDK: the exception telling that the SDK is unsupported on the device.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
}
