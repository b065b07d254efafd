/*
 * Prepares one CopyAssets album run under a root folder: a skin folder, an output folder, a
 * SettingsStore over generated 40x30 JPEG records, and a ProjectSettings titled Album. The project
 * uses link mode 0, no slides and a 1 by 4 layout, and the default skin prints each label followed
 * by a semicolon. Tests may change skin, out or project before start. start builds a parent wizard
 * dialog, hands the output folder to the store and launches the run; finish waits for isDone and
 * returns the messages; run does both in turn.
 */
package com.norridex.cumulus.ejp.webalbum.worker;

import com.norridex.common.utils.ui.swing.wizards.WizardDialog;
import com.norridex.common.utils.ui.swing.wizards.WizardManager;
import com.norridex.cumulus.ejp.webalbum.TestSupport;
import com.norridex.cumulus.ejp.webalbum.store.ProjectSettings;
import com.norridex.cumulus.ejp.webalbum.store.SettingsStore;
import com.norridex.cumulus.ejp.webalbum.store.WebAlbumSettings;
import com.norridex.cumulus.utils.JPack;

import java.awt.Frame;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

/** One album run as DoWorkPanel joins it: records from JPEGs, a skin written here, an output folder. */
final class AlbumRun {
    final File skin;
    /**
     * Not final, so a test can point it elsewhere before start, which passes it to the store.
     */
    File out;
    final SettingsStore store;
    final ProjectSettings project = new ProjectSettings(JPack.newRecordPack());
    /**
     * Stays null until start.
     */
    CopyAssets copyAssets;

    AlbumRun(File root, int records) throws Exception {
        skin = new File(root, "skin");
        out = new File(root, "out");
        skin.mkdirs();
        out.mkdirs();
        store = new SettingsStore(TestSupport.collection(new File(root, "img"), records, 40, 30),
                new WebAlbumSettings(JPack.newRecordPack()));
        store.setSkinFolder(skin);
        project.setTitle("Album");
        project.setLinkMode(0);
        project.setMakeSlides(false);
        project.setLayoutRows(1);
        project.setLayoutCols(4);
        // One row and column iteration printing each label followed by a semicolon; the slide
        // template prints just the label.
        skin("<wa:rowiterator><wa:coliterator>$label;</wa:coliterator></wa:rowiterator>", "$label");
    }

    void skin(String index, String slide) throws Exception {
        write(new File(skin, "index.htt"), index);
        write(new File(skin, "slide.htt"), slide);
    }

    /** Starts the run into out the way DoWorkPanel does; the prompts have a real wizard dialog as parent. */
    void start() throws Exception {
        // The dialog is built on the event dispatch thread with no owner frame and the modal flag
        // set to true.
        WizardDialog dialog = TestSupport.onEdt(new Callable<WizardDialog>() {
            public WizardDialog call() {
                return new WizardDialog((Frame) null, true, "Web Album", new WizardManager());
            }
        });
        // The output folder is set here rather than in the constructor, so a reassigned out takes
        // effect.
        store.setOutputFolder(out);
        copyAssets = new CopyAssets(dialog, store, project);
        copyAssets.go();
    }

    /** Waits for the end of the run and returns all its messages. */
    List finish() throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return copyAssets.isDone();
            }
        });
        return copyAssets.getMessages();
    }

    List run() throws Exception {
        start();
        return finish();
    }

    /**
     * Looks up a message in the bundle CopyAssets uses, filling in args, so tests can compare
     * against the run's message texts.
     */
    static String text(String key, Object... args) {
        return CopyAssets.bundleHelper.getStringFromBundle(key, false, args);
    }

    static void write(File file, String s) throws Exception {
        // Parent folders are created first, so nested paths under the skin can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
