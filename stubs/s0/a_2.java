// Stand-in of the Samsung Accessory SDK: the exception telling that the SDK is unsupported on the device.
package s0;

public class a_2 extends Exception {
}
