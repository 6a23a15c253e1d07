/*
 * Common shape of an FTP data connection: lifecycle calls around getters that hand out buffered
 * byte streams or a text reader and writer over the same connection.
 */
package com.galrarex.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

public interface DataSocket {
    public void init() throws IOException;

    public void close() throws IOException;

    public void start() throws IOException;

    public BufferedInputStream getInputStream() throws IOException;

    public BufferedOutputStream getOutputStream() throws IOException;

    public BufferedReader getReader() throws IOException;

    public BufferedWriter getWriter() throws IOException;
}
