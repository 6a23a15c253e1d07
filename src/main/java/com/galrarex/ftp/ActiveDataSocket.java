/*
 * Listens on a local port and accepts one incoming data connection on a background thread, then
 * stores that socket's streams. The caller starts the thread, polls isReady() until the accept has
 * finished, takes buffered wrappers over the streams, and finally closes both sockets.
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
import java.net.ServerSocket;
import java.net.Socket;

public class ActiveDataSocket implements DataSocket, Runnable {
    private Thread serverThread = null;
    private int port = 21;
    private ServerSocket serverSocket = null;
    private Socket socket = null;
    private InputStream is = null;
    private OutputStream os = null;
    private BufferedInputStream reader = null;
    private BufferedOutputStream writer =  null;

    /**
     * The accept thread writes this and other threads read it; volatile makes the change visible
     * to a poller without taking the lock.
     */
    private volatile boolean isReady = false;

    protected ActiveDataSocket(int port) throws IOException {
        this.port = port;
        // The port is bound here, so a port already in use fails at construction, before any
        // thread runs.
        serverSocket = new ServerSocket(port);
    }

    public synchronized void start() {
        // Only one accept thread is created; stop() clears this reference so a later start()
        // creates another.
        if(serverThread == null) {
            serverThread = new Thread(this);
            serverThread.setPriority(Thread.NORM_PRIORITY);
            serverThread.start();
        }
    }

    public synchronized void stop() {
        serverThread = null;
    }

    public void run() {
        try {
            isReady = false;
            socket = serverSocket.accept();
            is = socket.getInputStream();
            os = socket.getOutputStream();
            reader = new BufferedInputStream(is);
            writer = new BufferedOutputStream(os);
            // Set only after both raw streams are assigned, so true means the getters wrap live
            // streams.
            isReady = true;
            Thread.sleep(100);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }

    public synchronized boolean isReady() {
        return isReady;
    }

    public synchronized void close() throws IOException {
        if(socket != null) socket.close();
        if(serverSocket != null) serverSocket.close();
        serverSocket = null;
    }
    public synchronized void init() throws IOException {
        notify();
    }

    /**
     * Each call wraps the raw stream anew. The stream is null until isReady() is true, and bytes
     * buffered by an earlier wrapper are not seen by a new one.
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
}
