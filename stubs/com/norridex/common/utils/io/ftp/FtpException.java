// Replacement for the maker's utility library: the FTP error (checked, not an IOException).
package com.norridex.common.utils.io.ftp;

public class FtpException extends Exception {

    public FtpException(String message) {
        super(message);
    }
}
