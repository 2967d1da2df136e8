/*
 * Holds one shared instance with a public active flag; stop, only while that flag is set, shows
 * each floating button the settings enable, then clears the flag.
 */
package com.pelnemex.apowerrec.ui.fab;

import com.pelnemex.apowerrec.manager.SettingManager;

public class CameraFabController {
    public boolean active = false;

    /**
     * The holder is initialised on the first getInstance call, which creates the single instance
     * then.
     */
    private static final class InstanceHolder {
        public static final CameraFabController INSTANCE = new CameraFabController();
    }

    private CameraFabController() {
    }

    public static CameraFabController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void stop() {
        if (!active) {
            return;
        }
        if (SettingManager.getInstance().isShowFab()) {
            FloatActionBtnManager.getInstance().showFab();
        }
        if (SettingManager.getInstance().isShowFabShot()) {
            FloatActionBtnManager.getInstance().showShotFab();
        }
        active = false;
    }
}
