// Stand-in for the game engine's loader; the game brings the real engine.
package com.libVigame;

import android.content.res.Configuration;
import android.content.res.Resources;

public class VigameLoader {
    public static boolean isLandscape() {
        return Resources.getSystem().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }
}
