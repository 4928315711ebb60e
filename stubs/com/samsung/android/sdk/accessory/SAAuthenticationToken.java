// Stand-in of the Samsung Accessory SDK: the authentication token a watch answers with.
package com.samsung.android.sdk.accessory;

public class SAAuthenticationToken {
}
