// Stand-in for the 360 SDK's callback type; the game brings the real SDK.
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
    void onFinished(String data);
}
