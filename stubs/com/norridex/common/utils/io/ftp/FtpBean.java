// Replacement for the maker's utility library: a small FTP client over commons-net's FTPClient.
package com.norridex.common.utils.io.ftp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Connects with the port and transfer mode set beforehand. Refusals by the server are reported
 * as FtpException carrying the server's reply; network failures as IOException.
 */
public class FtpBean {

    private final FTPClient client = new FTPClient();
    private int port = FTP.DEFAULT_PORT;
    private boolean passive;

    public void setPort(int port) {
        this.port = port;
    }

    public void setPassiveModeTransfer(boolean passive) {
        this.passive = passive;
    }

    /** The control connection's encoding; set it before connecting. */
    public void setFtpEncoding(String encoding) {
        client.setControlEncoding(encoding);
    }

    /** Connects, logs in and switches to binary transfers. */
    public void ftpConnect(String host, String user, String password) throws IOException, FtpException {
        client.setConnectTimeout(30000);
        client.connect(host, port);
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            String reply = reply();
            disconnect();
            throw new FtpException("FTP server refused connection: " + reply);
        }
        if (!client.login(user, password)) {
            String reply = reply();
            disconnect();
            throw new FtpException("FTP login failed: " + reply);
        }
        if (passive) {
            client.enterLocalPassiveMode();
        } else {
            client.enterLocalActiveMode();
        }
        check(client.setFileType(FTP.BINARY_FILE_TYPE), "Cannot set binary mode");
    }

    /** Changes the remote directory; an empty or null path stays where it is. */
    public void setDirectory(String path) throws IOException, FtpException {
        if (path == null || path.trim().length() == 0) {
            return;
        }
        check(client.changeWorkingDirectory(path), "Cannot change to directory " + path);
    }

    public void makeDirectory(String name) throws IOException, FtpException {
        check(client.makeDirectory(name), "Cannot create directory " + name);
    }

    public void toParentDirectory() throws IOException, FtpException {
        check(client.changeToParentDirectory(), "Cannot change to parent directory");
    }

    /**
     * Uploads the local file under remoteName in the current remote directory; refuses when a
     * file of that name is there already (the server answers its size), leaving it untouched.
     */
    public void putBinaryFile(String localPath, String remoteName) throws IOException, FtpException {
        if (client.getSize(remoteName) != null) {
            throw new FtpException("Cannot upload " + remoteName + ": the file exists");
        }
        InputStream in = new FileInputStream(localPath);
        try {
            check(client.storeFile(remoteName, in), "Cannot upload " + remoteName);
        } finally {
            in.close();
        }
    }

    public void fileDelete(String name) throws IOException, FtpException {
        check(client.deleteFile(name), "Cannot delete " + name);
    }

    /** Logs out and disconnects; does nothing when not connected. */
    public void close() throws IOException, FtpException {
        if (!client.isConnected()) {
            return;
        }
        try {
            client.logout();
        } finally {
            disconnect();
        }
    }

    private void check(boolean ok, String what) throws FtpException {
        if (!ok) {
            throw new FtpException(what + ": " + reply());
        }
    }

    private String reply() {
        String s = client.getReplyString();
        return s == null ? "" : s.trim();
    }

    private void disconnect() {
        try {
            client.disconnect();
        } catch (IOException e) {
            // nothing more to do
        }
    }
}
