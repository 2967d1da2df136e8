/*
 * Failure hooks that CameraView calls when opening, configuring or previewing fails.
 */
package com.pelnemex.apowerrec.ui.fab.camera;

public interface CameraCallback {
    void onOpenFailed();
    void onConfigureFailed();
    void onRuntimeError();
}
