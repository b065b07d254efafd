package com.norridex.cumulus.ejp.webalbum;

import com.norridex.cumulus.CumulusSession;
import com.norridex.cumulus.ui.RecordCollection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Shared helpers of the tests: real JPEG files, a record collection of the host stand-in built from
 * them, a private preferences folder, and finding and pressing the buttons of showing windows.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Points the host's preferences at a fresh folder below dir. */
    public static void usePrefsDir(File dir) {
        File prefs = new File(dir, "prefs");
        prefs.mkdirs();
        System.setProperty("cumulus.prefs.dir", prefs.getAbsolutePath());
    }

    public static File writeJpeg(File dir, String name, int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.drawLine(0, 0, width - 1, height - 1);
        g.dispose();
        File file = new File(dir, name);
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** n JPEGs named img1.jpg .. imgN.jpg of width x height, cataloged into the host stand-in. */
    public static RecordCollection collection(File dir, int n, int width, int height) throws IOException {
        dir.mkdirs();
        File[] files = new File[n];
        for (int i = 0; i < n; i++) {
            files[i] = writeJpeg(dir, "img" + (i + 1) + ".jpg", width, height, new Color(40 * i % 256, 120, 200));
        }
        return CumulusSession.catalogFiles(files);
    }

    /** Starts an FTP server on 127.0.0.1 at a free port, user "album" with password "secret" at home. */
    public static FtpServer startFtpServer(File home) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(0);
        factory.addListener("default", listenerFactory.createListener());
        BaseUser user = new BaseUser();
        user.setName("album");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission(), new ConcurrentLoginPermission(0, 0)));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    public static int portOf(FtpServer server) {
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }

    /** Disposes every window, so the next test starts with none. */
    public static void disposeWindows() throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++) {
                    windows[i].dispose();
                }
                return null;
            }
        });
    }

    /** Reads a private or inherited field, for looking at a component the class keeps to itself. */
    public static Object field(Object target, String name) throws Exception {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            }
            catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static <T> T onEdt(final Callable<T> callable) throws Exception {
        final Object[] result = new Object[1];
        final Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result[0] = callable.call();
                }
                catch (Exception e) {
                    error[0] = e;
                }
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
        return (T) result[0];
    }

    /** Runs r on the event thread later, so a modal dialog it opens does not block the test. */
    public static void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    /** Waits up to 20 s for a showing dialog whose components hold the given text. */
    public static Dialog waitForDialog(String text) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                if (windows[i] instanceof Dialog && windows[i].isShowing() && contains(windows[i], text)) {
                    return (Dialog) windows[i];
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog showing " + text);
    }

    /** Presses the button of the container that is labelled text. */
    public static void press(final Container container, final String text) throws Exception {
        final AbstractButton button = find(container, AbstractButton.class, text);
        if (button == null) {
            throw new AssertionError("no button " + text);
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    /** Waits up to 60 s for the condition. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** The first component of the given class, and with the given text when text is not null. */
    public static <T> T find(Container container, Class<T> type, String text) {
        List all = new ArrayList();
        collect(container, all);
        for (int i = 0; i < all.size(); i++) {
            Component c = (Component) all.get(i);
            if (type.isInstance(c) && (text == null || text.equals(textOf(c)))) {
                return (T) c;
            }
        }
        return null;
    }

    static boolean contains(Container container, String text) {
        List all = new ArrayList();
        collect(container, all);
        for (int i = 0; i < all.size(); i++) {
            String t = textOf((Component) all.get(i));
            if (t != null && t.contains(text)) {
                return true;
            }
        }
        return container instanceof Dialog && text.equals(((Dialog) container).getTitle());
    }

    private static String textOf(Component c) {
        if (c instanceof AbstractButton) {
            return ((AbstractButton) c).getText();
        }
        if (c instanceof javax.swing.JLabel) {
            return ((javax.swing.JLabel) c).getText();
        }
        if (c instanceof javax.swing.text.JTextComponent) {
            return ((javax.swing.text.JTextComponent) c).getText();
        }
        return null;
    }

    private static void collect(Component c, List all) {
        all.add(c);
        if (c instanceof Container) {
            Component[] children = ((Container) c).getComponents();
            for (int i = 0; i < children.length; i++) {
                collect(children[i], all);
            }
        }
    }
}
