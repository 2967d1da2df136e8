// Stand-in for the vendor update library (com.base.lib.update): Updater's callbacks.
package com.base.lib.update;

/**
 * Callbacks of Updater, all called on the main thread.
 */
public interface UpdateListener {
    void onCheckStart();

    /**
     * @param what 1: a newer version was found, obj is its UpdateInfo;
     *             0: the check failed, obj is the exception
     */
    void onCheckResult(int what, Object obj);

    void onNoUpdate();

    void onDownloadStart();

    void onDownloadCancel();

    /**
     * @param downloaded bytes written so far
     * @param dataSize   size of the whole file in bytes
     */
    void onDownloadProgress(int downloaded, int dataSize);

    void onDownloadComplete();

    void onDownloadFailed();
}
