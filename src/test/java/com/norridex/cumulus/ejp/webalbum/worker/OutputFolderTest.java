/*
 * Checks how a run treats its output folder: a folder that is missing, the Yes/No/Cancel prompts
 * about processing and clearing a folder that is already there, and stop() called while work is in
 * progress. Before each test, the one-record run's output folder is filled with the OLD files,
 * each containing old. Tests that prompt start the run, answer each dialog from the test thread by
 * its message and button label, and then call finish to collect the messages. The answer calls
 * must come in the order the run asks its questions.
 */
package com.norridex.cumulus.ejp.webalbum.worker;

import static com.norridex.cumulus.ejp.webalbum.worker.AlbumRun.read;
import static com.norridex.cumulus.ejp.webalbum.worker.AlbumRun.text;
import static com.norridex.cumulus.ejp.webalbum.worker.AlbumRun.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norridex.cumulus.ejp.webalbum.TestSupport;

import java.awt.Dialog;
import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The output folder checks and prompts of the run, and canceling it. */
public class OutputFolderTest {
    /**
     * These are album-like files plus notes.txt, which the clearing test expects to survive.
     */
    private static final String[] OLD = {"index.html", "index-1.html", "notes.txt", "origs/old.jpg", "slides/old.jpg.html",
        "thumbs/old.jpg", "res/old.css"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AlbumRun run;

    @BeforeClass
    public static void english() {
        Locale.setDefault(Locale.ENGLISH);
        JComponent.setDefaultLocale(Locale.ENGLISH);
    }

    @Before
    public void oldOutput() throws Exception {
        run = new AlbumRun(tmp.getRoot(), 1);
        for (int i = 0; i < OLD.length; i++) {
            write(new File(run.out, OLD[i]), "old");
        }
    }

    @Test
    public void missingOutputFolderCancelsTheRun() throws Exception {
        // Points the run at a folder that does not exist; the run must cancel instead of creating
        // it.
        File missing = run.out = new File(tmp.getRoot(), "missing");
        List messages = run.run();
        assertTrue(messages.contains(text("dowork.nooutputdirectory.canceling")));
        assertTrue(run.copyAssets.isCanceled());
        assertFalse(missing.exists());
    }

    @Test
    public void noToProcessAndPruneLeavesTheFolderUntouched() throws Exception {
        run.start();
        // Answering No skips processing: the run reports that it is not pruning, and every old
        // file stays.
        answer(text("dowork.processandpruneOutputFolder.message", "out"), "No");
        assertTrue(run.finish().contains(text("dowork.notpruning")));
        assertOldOutputKept();
    }

    @Test
    public void yesThenYesClearsTheOldOutputAndWritesTheAlbum() throws Exception {
        run.start();
        answer(text("dowork.processandpruneOutputFolder.message", "out"), "Yes");
        // The clearing prompt appears only after Yes to the first prompt.
        answer(text("dowork.clearoutputdir"), "Yes");
        run.finish();
        assertArrayEquals(new String[]{"img1.jpg"}, new File(run.out, "origs").list());
        assertArrayEquals(new String[]{"img1.jpg"}, new File(run.out, "thumbs").list());
        assertEquals(0, new File(run.out, "slides").list().length);
        assertEquals(0, new File(run.out, "res").list().length);
        assertFalse(new File(run.out, "index-1.html").exists());
        assertEquals("img1.jpg;", read(new File(run.out, "index.html")));
        // notes.txt survives the clear, unlike the old images, pages and resource files.
        assertEquals("old", read(new File(run.out, "notes.txt")));
    }

    @Test
    public void yesThenCancelCancelsTheRun() throws Exception {
        run.start();
        answer(text("dowork.processandpruneOutputFolder.message", "out"), "Yes");
        // Cancel at the clearing prompt cancels the run before anything in the folder changes.
        answer(text("dowork.clearoutputdir"), "Cancel");
        run.finish();
        assertTrue(run.copyAssets.isCanceled());
        assertOldOutputKept();
    }

    /** stop() while the first record is being handled: the other records and the pages are skipped. */
    @Test
    public void stopDuringTheRunEndsItWithoutPages() throws Exception {
        File root = tmp.newFolder();
        // A fresh three-record run in its own folder, so deleting an image does not touch the
        // fixture built in oldOutput.
        run = new AlbumRun(root, 3);
        final CountDownLatch inRecord = new CountDownLatch(1);
        final CountDownLatch go = new CountDownLatch(1);
        // The first record's asset is gone, so the run logs its error and is held there.
        AppenderSkeleton hold = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                inRecord.countDown();
                try {
                    go.await(20, TimeUnit.SECONDS);
                }
                catch (InterruptedException e) {
                }
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        // With the image deleted, the first record logs an error, and that error is what triggers
        // the appender.
        new File(root, "img/img1.jpg").delete();
        // The appender is attached to a shared logger, so the finally block removes it to keep
        // later logging from blocking.
        Logger.getLogger(CopyAssets.class).addAppender(hold);
        try {
            run.start();
            assertTrue(inRecord.await(20, TimeUnit.SECONDS));
            // stop() is called while the worker is held, and go is released only afterwards, so
            // the worker sees the stop before it reaches the remaining records and the pages.
            run.copyAssets.stop();
            go.countDown();
            List messages = run.finish();
            // The asset error was logged, yet the stopped run does not report the assets message.
            assertFalse(messages.contains(text("message.error.assets")));
        }
        finally {
            Logger.getLogger(CopyAssets.class).removeAppender(hold);
        }
        assertTrue(run.copyAssets.isCanceled());
        assertEquals(0, new File(run.out, "thumbs").list().length);
        assertFalse(new File(run.out, "index.html").exists());
    }

    private static void answer(String message, String button) throws Exception {
        // Waits for the dialog that shows this text, then presses the button with this label.
        Dialog dialog = TestSupport.waitForDialog(message);
        TestSupport.press(dialog, button);
    }

    /**
     * Every OLD file must still read old, and no thumbnail may have been made for the record.
     */
    private void assertOldOutputKept() throws Exception {
        for (int i = 0; i < OLD.length; i++) {
            assertEquals(OLD[i], "old", read(new File(run.out, OLD[i])));
        }
        assertFalse(new File(run.out, "thumbs/img1.jpg").exists());
    }
}
