/*
 * Checked exception FTPClient throws when a server reply code is unexpected.
 */
package com.galrarex.ftp;

public class FTPException extends Exception {

    public FTPException() {
        super();
    }

    public FTPException(String message) {
        super(message);
    }
}
