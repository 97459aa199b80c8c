// Stand-in for the Baidu ad SDK's banner listener, with only the callback that the AdView
// stand-in makes.
package com.baidu.mobads;

public interface AdViewListener {

    void onAdFailed(String reason);
}
