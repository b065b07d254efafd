package com.norridex.cumulus.ejp.webalbum;

import com.norridex.cumulus.ejp.EJPContext;
import com.norridex.cumulus.ejp.webalbum.panels.WebAlbumGeneral;
import com.norridex.cumulus.ui.Application;
import com.norridex.cumulus.ui.MenuItem;
import com.norridex.cumulus.ui.RecordCollection;

import java.awt.Component;
import java.awt.Dialog;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JToolBar;

/**
 * The wizard opened the host's way (plug-in initialised, records selected, menu item 2001 chosen)
 * and its first page, for the tests of page 1's tabs and project toolbar.
 */
public final class OpenedWizard {
    public final RecordCollection records;
    public final Dialog dialog;
    public final WebAlbumGeneral page;

    private OpenedWizard(RecordCollection records, Dialog dialog) {
        this.records = records;
        this.dialog = dialog;
        this.page = TestSupport.find(dialog, WebAlbumGeneral.class, null);
    }

    /** A fresh host with two JPEG records below dir, all selected; the preferences folder is the caller's. */
    public static OpenedWizard open(File dir) throws Exception {
        Application.reset();
        Application application = Application.getInstance();
        RecordCollection rc = TestSupport.collection(new File(dir, "images"), 2, 40, 30);
        application.openRecordCollection(rc);
        final MenuItem item = application.getMenuBar().addMenuItem(2001);
        new WebAlbumEJP().initialize(new EJPContext(WebAlbumEJP.class.getProtectionDomain().getCodeSource().getLocation()));
        rc.selectAll();
        TestSupport.later(new Runnable() {
            public void run() {
                item.choose();
            }
        });
        return new OpenedWizard(rc, TestSupport.waitForDialog("Web album settings"));
    }

    /** Presses the project toolbar button of the action with that name (the buttons show icons only). */
    public void tool(String name) throws Exception {
        Component[] buttons = TestSupport.find(dialog, JToolBar.class, null).getComponents();
        for (int i = 0; i < buttons.length; i++) {
            Action a = ((AbstractButton) buttons[i]).getAction();
            if (name.equals(a.getValue(Action.NAME))) {
                final AbstractButton b = (AbstractButton) buttons[i];
                TestSupport.later(new Runnable() {
                    public void run() {
                        b.doClick();
                    }
                });
                return;
            }
        }
        throw new AssertionError("no tool " + name);
    }

    /** Waits until the event thread has handled what was queued before. */
    public static void settle() throws Exception {
        TestSupport.onEdt(new Callable<Object>() {
            public Object call() {
                return null;
            }
        });
    }

    /** Waits for the modal dialog showing text, presses button in it and waits until it is gone. */
    public static void answer(String text, String button) throws Exception {
        final Dialog d = TestSupport.waitForDialog(text);
        TestSupport.press(d, button);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !d.isShowing();
            }
        });
        settle();
    }
}
