/*
 * Opens an outgoing connection at construction to the host and port a server announced, and hands
 * out fresh buffered wrappers over that socket's streams until close() shuts the socket.
 */
package com.galrarex.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class PassiveDataSocket implements DataSocket {
    private String host = "";
    private int port = 21;
    private Socket socket = null;
    private InputStream is = null;
    private OutputStream os = null;

    public PassiveDataSocket(String host, int port) throws IOException {
        this.host = host;
        this.port = port;
        init();
    }

    public void start() throws IOException {
        // Connecting is done by init(), so this lifecycle step always fails with an IOException.
        throw(new IOException("test"));
    }

    public void init() throws IOException {
        // Connects immediately; a refused or unreachable address throws here, so the constructor
        // fails.
        socket = new Socket(host, port);
        is = socket.getInputStream();
        os = socket.getOutputStream();
    }

    /**
     * A new wrapper is made on each call; closing any wrapper closes the socket's stream and, with
     * it, the socket.
     */
    public BufferedInputStream getInputStream() throws IOException {
        return new BufferedInputStream(is);
    }

    public BufferedOutputStream getOutputStream() throws IOException {
        return new BufferedOutputStream(os);
    }

    public BufferedReader getReader() throws IOException {
        return new BufferedReader(new InputStreamReader(is));
    }

    public BufferedWriter getWriter() throws IOException {
        return new BufferedWriter(new OutputStreamWriter(os));
    }

    public synchronized void close() throws IOException {
        socket.close();
    }
}
