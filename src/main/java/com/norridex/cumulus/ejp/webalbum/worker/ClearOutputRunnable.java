package com.norridex.cumulus.ejp.webalbum.worker;

import com.norridex.common.utils.io.FileUtils;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * Asks the user whether the output folder should be cleared and clears it
 */
class ClearOutputRunnable implements Runnable {
    private final CopyAssets.ActualTask actualTask;

    private final File outputRootFolder;

    /**
     * Constructor.
     *
     * @param actualTask       the running copy task
     * @param outputRootFolder the output folder to clear
     */
    ClearOutputRunnable(CopyAssets.ActualTask actualTask, File outputRootFolder) {
        this.actualTask = actualTask;
        this.outputRootFolder = outputRootFolder;
    }

    /**
     * Yes clears the output subfolders and index pages, cancel cancels the copy job
     */
    public void run() {
        // Only yes clears the output. Cancel marks the job as canceled. No, or closing the dialog,
        // keeps the existing output and changes no state.
        int qr =
            JOptionPane.showConfirmDialog(actualTask.copyAssets.wizardDialog, CopyAssets.bundleHelper.getStringFromBundle("dowork.clearoutputdir"));
        if (qr == JOptionPane.YES_OPTION) {
            actualTask.copyAssets.appendMessage(CopyAssets.bundleHelper.getStringFromBundle("dowork.clearingoutputdir"));

            // Only these four subfolders and the index pages in the root folder are cleared; any
            // other files in the output folder remain.
            FileUtils.clearDirectory(new File(outputRootFolder, "origs"));
            FileUtils.clearDirectory(new File(outputRootFolder, "slides"));
            FileUtils.clearDirectory(new File(outputRootFolder, "thumbs"));
            FileUtils.clearDirectory(new File(outputRootFolder, "res"));

            File[] files = outputRootFolder.listFiles(new IndexFileFilter());

            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                file.delete();
            }
        } else if (qr == JOptionPane.CANCEL_OPTION)
            actualTask.copyAssets.canceled = true;
    }
}
