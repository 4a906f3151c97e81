// Stand-in for the 360 SDK's callback manager; the game brings the real SDK.
package com.qihoo.gamecenter.sdk.protocols;

import android.content.Context;

public class CPCallBackMgr {
    public interface MatrixCallBack {
        void execute(Context context, int function, String message);
    }
}
