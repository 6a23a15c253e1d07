package com.galrarex.ftp;

import com.galrarex.debug.DebugObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Implements FTP protocol: RFC 959.<br>
 * FTP protocol is widely used for file transfering, especially in files uploading and downloading.<br>
 * This class is simple and easy used. <br>
 * Here is an example for downloading files from FTP server:<br>
 * <code>
 * <pre>
 *   FTPClient fc = new FTPClient(host);
 *     fc.authenticate(userName, password);
 *     fc.setDataType(FTPClient.BINARY);
 *     fc.download("test.pdf");
 * </pre>
 * </code><br>
 * A new data connection is opened for each transfer, so changing data type (ASCII/BINARY) during a transfer
 * will cause unpredictable result. <br>
 * Currently all data connections are under PASV mode.
 */
public final class FTPClient extends DebugObject {
    private static int TRIAL_COUNT = 1;
    /**
     * ASCII format for file content transfer between client and server.
     */
    public static final String ASCII = "A";
    /**
     * BINARY format for file content transfer between client and server.
     */
    public static final String BINARY = "I";

    /**
     * Hostname of the FTP server.
     */
    private String host = "";
    /**
     * Port number to be listened on by the FTP server.
     */
    private int port = 21;
    /**
     * Socket for control connection; data connections use separate sockets.
     */
    private Socket socket = null;
    private InputStream is = null;
    private OutputStream os = null;
    private BufferedInputStream reader = null;
    private BufferedOutputStream writer =  null;

    /**
     * File transfer data type, default is BINARY format.
     */
    private String dataType = BINARY;
    private DataSocket dataSocket = null;

    /**
     * Values in host/port should follow the RFC 959 convension.
     */
    public FTPClient(String host) throws IOException {
        this(host, 21);
    }

    /**
     * Values in host/port should follow the RFC 959 convension.
     */
    public FTPClient(String host, int port) throws IOException {
        debug("[client] constructing FTPClient object ...");
        trial();
        this.host = host;
        this.port = port;
        init();
    }

    private synchronized void init() throws IOException {
        // -- initialize control connection --
        debug("[client] connecting to FTP server ...");
        socket = new Socket(host, port);
        is = socket.getInputStream();
        os = socket.getOutputStream();
        reader = new BufferedInputStream(is);
        writer = new BufferedOutputStream(os);
        // -- receive the welcome message. --
        String response = getResponse();
        debug("[server] " + response);
    }

    public boolean authenticate(String userName, String password) throws IOException {
        boolean isLogin = false;
        debug("[client] sending user name and password for authentication ...");
        send("USER " + userName + "\r\n");
        String response = getResponse();
        // -- password required, send PASS. --
        debug("[server] get response from server. ");
        if(response.startsWith("331")) {
            send("PASS " + password + "\r\n");
            response = getResponse();
            if(response.startsWith("230")) {
                isLogin = true;
                // -- the server starts in ASCII (RFC 959), so tell it the client's data type. --
                send("TYPE " + dataType + "\r\n");
                getResponse();
            }
        }
        return isLogin;
    }

    /**
     * Requests help from FTP server.
     */
    public String getHelp() throws IOException {
        debug("[client] request HELP from server ...");
        send("HELP\r\n");
        return getResponse();
    }

    /**
     * Returns the current working directory on server.
     */
    public String getCurrentDirectory() throws IOException, FTPException {
        debug("[client] query current working directory ...");
        String path = "";
        send("PWD\r\n");
        String response = getResponse();
        if(response.startsWith("257")) {
            path = decodeQuote(response.substring(response.indexOf('"'), response.lastIndexOf('"') + 1));
        } else {
            throw(new FTPException("Error getting working directory"));
        }
        return path;
    }

    /**
     * Changes the current working directory to the specified directory.
     */
    public void changeDirectoryTo(String path) throws IOException, FTPException {
        debug("[client] request to change directory to " + path + " ...");
        send("CWD " + path + "\r\n");
        String response = getResponse();
        if(!response.startsWith("250")) {
            throw(new FTPException("Error changing work directory"));
        }
    }

    /**
     * Sets file transfer data type.
     */
    public void setDataType(String type) throws IOException, FTPException {
        debug("[client] set file transfer data type to be '" + type + "' ...");
        send("TYPE " + type + "\r\n");
        String response = getResponse();
        if(!response.startsWith("200")) {
            throw(new FTPException("Can't set type. "));
        }
        dataType = type;
        debug("[server] data type is set. ");
    }

    /**
     * Returns the file transfer data type.
     */
    public String getDataType() {
        return dataType;
    }

    /**
     * Deletes a file at the given path (can be relative or absolute).
     */
    public void delete(String filePath) throws IOException, FTPException {
        debug("[client] request to delete file from server ...");
        send("DELE " + filePath + "\r\n");
        String response = getResponse();
        if(!response.startsWith("250")) {
            throw(new FTPException("Can't delete file. "));
        }
        debug("[server] file deleted. ");
    }

    /**
     * Returns a list of files in the current directory.<br>
     * Note, the data type for file list will set to ASCII automatically.
     */
    public String[] listFiles() throws IOException, FTPException {
        Vector files = new Vector();

        // -- file list data type is set to ASCII format. --
        if(!dataType.equals(ASCII)) setDataType(ASCII);
        debug("[client] request to list files in current directory ...");
        dataSocket = getPassiveDataSocket();

        send("NLST\r\n");
        String response = getResponse();
        if((!response.startsWith("150")) && (!response.startsWith("125"))) {
            dataSocket.close();
            throw(new FTPException("Can't list files"));
        }
        String line = "";
        BufferedReader reader = dataSocket.getReader();
        while ((line = reader.readLine()) != null) {
            debug("[server] " + line);
            files.addElement(line);
        }
        response = getResponse();

        dataSocket.close();

        String[] content = new String[files.size()];
        files.copyInto(content);
        return content;
    }

    /**
     * Retrieves a server file and returns its content as a byte array.
     */
    public byte[] getServerFileBytes(String path) throws IOException {
        debug("[client] get file from server as byte array ...");
        byte[] buffer = null;
        byte[] inbuffer = new byte[1024];
        int bufflen = 1024;
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        int b;
        try {
            // -- prepare file transfer channel. --
            dataSocket = getPassiveDataSocket();
            send("RETR " + path + "\r\n");
            String response = getResponse();
            if((!response.startsWith("150")) && (!response.startsWith("125"))) throw(new FTPException("Can't open data connection"));

            if(dataType.equals(BINARY)) {
                BufferedInputStream in = dataSocket.getInputStream();
                while((b = in.read(inbuffer,0,bufflen)) > 0) {
                    outbuffer.write(inbuffer,0,b);
                    outbuffer.flush();
                }
                in.close();
            }
            else {
                BufferedReader in = dataSocket.getReader();
                String line = null;
                while((line = in.readLine()) != null) {
                    byte[] sequence = line.getBytes();
                    outbuffer.write(sequence, 0, sequence.length);
                    outbuffer.write('\n');
                    outbuffer.flush();
                }
                in.close();
            }
            response = getResponse();
            if((!response.startsWith("250")) && (!response.startsWith("226"))) throw(new FTPException("File download with error"));
            buffer = outbuffer.toByteArray();
            outbuffer.close();
            dataSocket.close();
        } catch(Exception ex) {
            debug(ex);
            if(dataSocket != null) dataSocket.close();
        }
        debug("[client] received file bytes as an array. ");
        return buffer;
    }

    /**
     * Downloads a file, saving it locally under the same path as on the server.
     *
     * @see #download(String path, String fileName)
     */
    public void download(String path) throws IOException, FTPException {
        download(path, path);
    }

    /**
     * Downloads a file from the given path on the server, saving it in the given path on the local filesystem.
     */
    public void download(String remFileName, String locFileName) throws IOException, FTPException {
        // -- default use passive mode for public IP environment (IP public to server). --
        dataSocket = getPassiveDataSocket();

        debug("[client] request to download file from server ...");
        send("RETR " + remFileName + "\r\n");
        String resp = getResponse();
        if((!resp.startsWith("150")) && (!resp.startsWith("125"))) { dataSocket.close(); throw(new FTPException("Can't open data connection")); }
        File file = new File(locFileName);
        int b;
        if(dataType.equals(BINARY)) {
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            BufferedInputStream in = dataSocket.getInputStream();
            b = -1;
            while((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            out.close();
        }
        else {
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            BufferedReader in = dataSocket.getReader();
            String line = null;
            while((line = in.readLine()) != null) {
                out.write(line);

                out.write("\n");
            }
            in.close();
            out.close();
        }
        String resp2 = getResponse();
        dataSocket.close();
        if(!resp2.startsWith("250") && (!resp2.startsWith("226"))) throw(new FTPException("File download with error"));
        debug("[client] file download is done. ");
    }

    /**
     * Uploads a local file to the same path on the server.
     *
     * @see #upload(String path, String fileName)
     */
    public void upload(String fileName) throws IOException, FTPException {
        upload(fileName, fileName);
    }

    /**
     * Uploads the given local file to the given path on the server.
     */
    public void upload(String fileName, String remFileName) throws IOException, FTPException {
        // -- default use passive mode for public IP environment (IP public to server). --
        dataSocket = getPassiveDataSocket();

        debug("[client] upload file to server ...");
        send("STOR " + remFileName + "\r\n");
        String resp = getResponse();
        if((!resp.startsWith("150")) && (!resp.startsWith("125"))) { dataSocket.close(); throw(new FTPException("Can't open data connection")); }
        File file = new File(fileName);
        int b;
        if(dataType.equals(BINARY)) {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            BufferedOutputStream out = dataSocket.getOutputStream();
            b = -1;
            while((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            out.close();
        }
        else {
            BufferedWriter out = dataSocket.getWriter();
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line = null;
            while((line = in.readLine()) != null) {
                out.write(line);
                out.write("\r\n");
            }
            in.close();
            out.close();
        }
        String resp2 = getResponse();
        dataSocket.close();
        if(!resp2.startsWith("250") && (!resp2.startsWith("226"))) throw(new FTPException("File upload with error"));
        debug("[client] upload file is done. ");
    }

    /**
     * Exits the FTP server.
     */
    public void disconnect() throws IOException, FTPException {
        debug("[client] disconnect from server ...");
        send("QUIT\r\n");
        String response = getResponse();
        reader.close();
        writer.close();
        socket.close();
        if(dataSocket != null) dataSocket.close();
        if(!response.startsWith("221")) {
            throw(new FTPException("Error logging out"));
        }
        debug("[client] disconnected. ");
    }

    private String decodeQuote(String quotedPath) {
        String path = replace(quotedPath, "\"\"", "\"");

        return path.substring(1, path.length() - 1);
    }

    private String encodeQuote(String path) {
        return "\"" + replace(path, "\"", "\"\"") + "\"";
    }

    /**
     * Sets up a passive data connection.
     */
    private synchronized DataSocket getPassiveDataSocket() throws IOException {
        send("PASV\r\n");
        String response = getResponse();
        // -- response is like "227 Entering Passive Mode (h1,h2,h3,h4,p1,p2)" --
        // -- the data connection is listened on h1.h2.h3.h4, port p1*256 + p2 --
        String passiveConnStr = response.substring(response.indexOf("(") + 1, response.indexOf(")"));
        StringTokenizer st = new StringTokenizer(passiveConnStr, ",");
        StringBuffer serverHostBuffer = new StringBuffer(st.nextToken());
        for(int i = 0; i < 3; i++) {
            serverHostBuffer.append(".");
            serverHostBuffer.append(st.nextToken());
        }
        String serverHost = serverHostBuffer.toString();
        int port = Integer.parseInt(st.nextToken()) * 256 + Integer.parseInt(st.nextToken());
        dataSocket = new PassiveDataSocket(serverHost, port);
        return dataSocket;
    }

    /**
     * Sets up an active data connection on a fixed local address and port.
     */
    private synchronized DataSocket getActiveDataSocket() throws IOException {
        if(dataSocket == null) {
            String localIP = InetAddress.getLocalHost().getHostAddress();
            int localPort = 1222;
            dataSocket = new ActiveDataSocket(localPort);
            send("PORT " + "10,26,41,9,4,198" + "\r\n");
            getResponse();
        } else {
            String localIP = InetAddress.getLocalHost().getHostAddress();
            int localPort = 1223;
            dataSocket = new ActiveDataSocket(localPort);
            send("PORT " + "10,26,41,9,4,199" + "\r\n");
            getResponse();
        }
        return dataSocket;
    }

    /**
     * Sends the specified command to the server.
     */
    private synchronized void send(String cmd) throws IOException {
        // -- a command is a single line, terminated by CRLF only. --
        int end = cmd.endsWith("\r\n") ? cmd.length() - 2 : cmd.length();
        for(int i = 0; i < end; i++) {
            char c = cmd.charAt(i);
            if(c == '\r' || c == '\n') {
                throw(new IOException("FTP command argument must not contain line breaks"));
            }
        }
        synchronized(writer) {
            byte[] buff = cmd.getBytes();
            writer.write(buff, 0, buff.length);
            writer.flush();
        }
    }

    /**
     * Sends the specified remaining bytes from byte array to the server.
     */
    private synchronized void send(byte[] buffer, int start, int length) throws IOException {
        synchronized(writer) {
            if(buffer != null && buffer.length > 0) {
                writer.write(buffer, start, length);
                writer.flush();
            }
        }
    }

    /**
     * Reads the control connection until end of stream and returns the bytes read.
     */
    private byte[] getResponseBytes() throws IOException {
        int index = 0;
        int step = 1024;
        byte[] tmp = new byte[0];
        byte[] buffer = new byte[0];
        int b;
        int i = 0;
        while ((b = reader.read()) != -1) {
            if(i%step == 0) {
                tmp = buffer;
                buffer = new byte[tmp.length + step];
                for(index = 0; index < tmp.length; index++) {
                    buffer[index] = tmp[index];
                }
            }
            buffer[i++] = (byte) b;
        }
        tmp = buffer;
        buffer = new byte[i];
        for(index = 0; index < i; index++) {
            buffer[index] = tmp[index];
        }
        return buffer;
    }

    /**
     * Returns the <code>FTPServer</code>'s response to the last command.
     */
    private synchronized String getResponse() throws IOException {
        String response = getResponseLine();
        if(response.length() >= 4 && (response.charAt(3) == '-')) {
            StringBuffer responseBuffer =
                new StringBuffer(response + "\r\n");
            String key = response.substring(0, 3);
            while(!(response = getResponseLine()).startsWith(key + " ")) {
                responseBuffer.append(response + "\r\n");
            }
            responseBuffer.append(response + "\r\n");
            response = responseBuffer.toString();
        }
        return response;
    }

    /**
     * Returns a single line response.
     */
    private synchronized String getResponseLine() throws IOException {
        String line = null;
        int previous = -1, next = -1;
        StringBuffer buffer = new StringBuffer();
        while((next = reader.read()) != '\n' || previous != '\r') {
            if(next == -1) break;
            buffer.append((char) next);
            previous = next;
        }
        if(next != -1) {
            buffer.deleteCharAt(buffer.length() -1);
            line = buffer.toString();
        } else {
            throw(new IOException("Connection closed by the FTP server"));
        }
        return line;
    }

    /**
     * Replaces instances of pattern in string with replacement.
     */
    private static String replace(final String str, final String pattern, final String replacement) {
        String rest = str;
        StringBuffer result = new StringBuffer(rest);
        int index = -1, pos = 0;
        int offset = 0;
        int length = pattern.length();
        int plus = pattern.length() - replacement.length();
        while((index = rest.indexOf(pattern, pos)) > -1) {
            result.replace(index + offset, index + length + offset, replacement);
            pos = index + length;
            offset -= plus;
        }
        return result.toString();
    }

    private static void trial() {
        if(TRIAL_COUNT > 0) {
            JOptionPane.showMessageDialog(null, "You are using Contoso Labs module (trial version). \nThis message will not show in registered version. \nPlease click OK to continue. ", "Contoso Labs (Trial Version) - www.contoso.example", JOptionPane.INFORMATION_MESSAGE);
            TRIAL_COUNT--;
        }
    }
}
