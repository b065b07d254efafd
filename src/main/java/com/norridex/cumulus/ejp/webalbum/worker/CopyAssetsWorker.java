package com.norridex.cumulus.ejp.webalbum.worker;

import com.norridex.common.utils.concurrency.SwingWorker;

/**
 * Worker that resets the copy state and starts the actual copy task
 */
class CopyAssetsWorker extends SwingWorker {
    private final CopyAssets copyAssets;

    /**
     * Constructor.
     *
     * @param copyAssets the owning copy job
     */
    CopyAssetsWorker(CopyAssets copyAssets) {
        this.copyAssets = copyAssets;
    }

    /**
     * Resets progress and cancel state and creates the actual task
     *
     * @return the new task
     */
    public Object construct() {
        // Progress and flags are reset before the task is created, so a rerun of the same job does
        // not start as done or canceled.
        copyAssets.current = 0;
        copyAssets.done = false;
        copyAssets.canceled = false;
        return copyAssets.new ActualTask();
    }
}
