package com.norridex.cumulus.ejp.webalbum.worker;

import static com.norridex.cumulus.ejp.webalbum.worker.AlbumRun.read;
import static com.norridex.cumulus.ejp.webalbum.worker.AlbumRun.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norridex.cumulus.ejp.webalbum.TestSupport;

import java.io.File;
import java.util.Arrays;
import java.nio.file.Files;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Uploading the album to an FTP server on 127.0.0.1. */
public class FtpUploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FtpServer server;
    private File www;
    private int port;

    @Before
    public void startServer() throws Exception {
        File home = tmp.newFolder("home");
        www = new File(home, "www");
        www.mkdirs();
        // The server serves the home folder, so the project's FTP path www ends up in the www
        // folder created above.
        server = TestSupport.startFtpServer(home);
        // The port is read from the running server, so the project can be pointed at it only after
        // the server has started.
        port = TestSupport.portOf(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void albumArrivesAndChangedFilesAreReplacedOnlyWithOverwrite() throws Exception {
        AlbumRun run = new AlbumRun(tmp.newFolder(), 2);
        run.project.setLinkMode(1);
        run.project.setMakeSlides(true);
        run.project.setLayoutCols(1);
        run.project.setUseFTP(true);
        run.project.setFTPServer("127.0.0.1");
        run.project.setFTPPort(port);
        run.project.setFTPUser("album");
        run.project.setFTPPass("secret");
        run.project.setFTPPath("www");
        run.project.setUseFTPPassiveMode(true);
        // The skin gets a resource file, so the res folder has content whose bytes assertSameTree
        // later compares.
        AlbumRun.write(new File(run.skin, "res/album.css"), "body {}");

        upload(run, "v1", false);
        String[] names = www.list();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"index-1.html", "index.html", "origs", "res", "slides", "thumbs"}, names);
        assertSameTree(run.out, www);

        // The v2 pages differ from what is on the server, but overwrite is off: index.html keeps
        // its v1 text, and none of the run's messages may start with the FTP error text.
        List messages = upload(run, "v2", false);
        assertEquals("v1 img1.jpg", read(new File(www, "index.html")));
        for (int i = 0; i < messages.size(); i++) {
            assertFalse((String) messages.get(i), ((String) messages.get(i)).startsWith(text("message.work.ftperror", "")));
        }

        // With overwrite on, the changed pages replace the remote copies, and the whole tree
        // matches the local output again.
        upload(run, "v2", true);
        assertEquals("v2 img1.jpg", read(new File(www, "index.html")));
        assertSameTree(run.out, www);
    }

    private List upload(AlbumRun run, String version, boolean overwrite) throws Exception {
        // The version prefix makes each run's index.html distinct, so the copy on the server shows
        // which upload wrote it.
        run.skin(version + " <wa:rowiterator><wa:coliterator>$label</wa:coliterator></wa:rowiterator>", "$label");
        run.project.setOverwriteExistingFiles(overwrite);
        // A new output folder for each upload, so run.out holds only this run's files for
        // assertSameTree to walk.
        run.out = tmp.newFolder();
        return run.run();
    }

    /**
     * Walks only the local tree: every local file must exist remotely with the same bytes, and
     * every local directory must exist as a directory there. Extra remote files are not checked.
     */
    private static void assertSameTree(File local, File remote) throws Exception {
        File[] files = local.listFiles();
        for (int i = 0; i < files.length; i++) {
            File r = new File(remote, files[i].getName());
            if (files[i].isDirectory()) {
                assertTrue(r.getPath(), r.isDirectory());
                assertSameTree(files[i], r);
            }
            else {
                assertArrayEquals(r.getPath(), Files.readAllBytes(files[i].toPath()), Files.readAllBytes(r.toPath()));
            }
        }
    }
}
