/*
 * Runs the FTP tab's "Test settings" against an embedded FTP server and checks two things: the
 * project's FTP-tested flag and the General tab's "Upload via FTP" checkbox. The server is started
 * once per class with a temporary home folder and stopped after all tests. Each test opens a fresh
 * wizard, fills the FTP fields on the event dispatch thread with enter, presses the button, and
 * answers the result message. A successful test enables upload and a later edit revokes it. A
 * wrong password or a port with no listener leaves upload disabled.
 */
package com.norridex.cumulus.ejp.webalbum.tabs;

import static com.norridex.cumulus.ejp.webalbum.TestSupport.*;
import static org.junit.Assert.*;

import com.norridex.cumulus.ejp.webalbum.OpenedWizard;
import com.norridex.cumulus.ejp.webalbum.store.ProjectSettings;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The FTP tab's "test settings" against an FTP server on 127.0.0.1, and the General tab's upload box. */
public class FtpTabTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by every test of the class, together with its port.
     */
    private static FtpServer server;
    private static int port;

    private FTP ftp;
    private JCheckBox upload;
    private OpenedWizard wizard;

    @BeforeClass
    public static void startServer() throws Exception {
        // enter() sets the remote path to web, so the folder is created under the server home
        // before the server starts.
        new File(home.getRoot(), "web").mkdir();
        server = startFtpServer(home.getRoot());
        port = portOf(server);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openWizard() throws Exception {
        usePrefsDir(tmp.getRoot());
        wizard = OpenedWizard.open(tmp.getRoot());
        ftp = find(wizard.dialog, FTP.class, null);
        upload = find(wizard.dialog, JCheckBox.class, "Upload via FTP");
    }

    @After
    public void close() throws Exception {
        disposeWindows();
    }

    @Test
    public void successEnablesUploadAndAnEditMarksItUntested() throws Exception {
        // Login succeeds with this password; the failure test uses wrong against the same server.
        enter(port, "secret");
        press(ftp, "Test settings");
        OpenedWizard.answer("The FTP settings work.", "OK");
        assertTrue(settings().isFTPTested());
        assertTrue(upload.isEnabled());
        onEdt(new Callable<Object>() {
            public Object call() {
                upload.doClick();
                return null;
            }
        });
        assertTrue(upload.isSelected());
        assertTrue(settings().useFTP());

        // Any edit after a successful test clears the tested flag, unchecks and disables upload,
        // and turns useFTP off.
        onEdt(new Callable<Object>() {
            public Object call() {
                ftp.pathField.setText("/");
                return null;
            }
        });
        assertFalse(settings().isFTPTested());
        assertFalse(upload.isSelected());
        assertFalse(upload.isEnabled());
        assertFalse(settings().useFTP());
    }

    @Test
    public void aRefusedLoginOrConnectionShowsTheErrorAndLeavesUploadDisabled() throws Exception {
        // Binding to port 0 yields a free port; closing the socket at once leaves a port with no
        // listener, so the connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int closedPort = closed.getLocalPort();
        closed.close();
        int[] ports = { port, closedPort };
        String[] errors = { "Error: FTP login failed", "Error: Connection refused" };
        // Pass 0 reaches the server with a bad password, so login fails; pass 1 uses the closed
        // port, so the connection is refused.
        for (int i = 0; i < 2; i++) {
            enter(ports[i], "wrong");
            press(ftp, "Test settings");
            OpenedWizard.answer(errors[i], "OK");
            assertFalse(settings().isFTPTested());
            assertFalse(upload.isEnabled());
        }
    }

    private ProjectSettings settings() {
        return wizard.page.getProjectSettings();
    }

    private void enter(final int port, final String password) throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                ftp.serverNameField.setText("127.0.0.1");
                ftp.serverPortField.setValue(port);
                ftp.usernameField.setText("album");
                ftp.passwordField.setText(password);
                ftp.pathField.setText("web");
                return null;
            }
        });
    }
}
