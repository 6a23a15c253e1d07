/*
 * Runs the FTP client against an in-process Apache FtpServer on a loopback port and checks login,
 * help, directory changes, data types, listing, transfers, delete, disconnect, the active data
 * socket, line-break refusal and debug tracing. startServer builds the home directory and server
 * once for the class and stopServer stops it; each test opens its own session through connect or
 * login. The first client made in the JVM raises a modal notice, so connect routes that one
 * through clickThrough and records it in a static flag. Tests read and write the server's files
 * directly through serverFile to confirm what the client did.
 */
package com.galrarex.ftp;

import static com.galrarex.debug.DebugTest.clickThrough;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.UIManager;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galrarex.debug.DebugListener;
import com.galrarex.debug.DefaultDebugListener;

public class FTPClientTest {
    /**
     * CRLF line ends let an ASCII transfer be told apart from a BINARY one by the bytes that
     * arrive.
     */
    private static final byte[] TEXT = "one\r\ntwo\r\n".getBytes();
    /**
     * Filled in startServer with every byte value 0..255, so any translated or dropped byte shows
     * up in a binary compare.
     */
    private static final byte[] BINARY = new byte[256];

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static File home;
    private static FtpServer server;
    private static int port;
    /**
     * Shared by every test in the class; set only once the notice has been clicked.
     */
    private static boolean trialNoticeShown = false;

    /** Serves a home directory holding text.txt (CRLF), binary.bin (bytes 0..255) and "sub dir" to demo/secret;
     *  NLST in the empty "sub dir" is refused with 550, as some servers do for an empty directory. */
    @BeforeClass
    public static void startServer() throws Exception {
        for(int i = 0; i < BINARY.length; i++) BINARY[i] = (byte) i;
        home = folder.newFolder("home");
        Files.write(new File(home, "text.txt").toPath(), TEXT);
        Files.write(new File(home, "binary.bin").toPath(), BINARY);
        // The name holds a space, so changing into it checks that an argument with a space reaches
        // the server whole.
        new File(home, "sub dir").mkdir();

        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; the bound port is read back after start.
        listenerFactory.setPort(0);
        serverFactory.addListener("default", listenerFactory.createListener());
        ConnectionConfigFactory connectionConfig = new ConnectionConfigFactory();
        // Tests log in on fresh connections and most never disconnect, so the login limit is
        // raised to leave room for all of them.
        connectionConfig.setMaxLogins(100);
        serverFactory.setConnectionConfig(connectionConfig.createConnectionConfig());
        BaseUser user = new BaseUser();
        user.setName("demo");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // WritePermission lets upload and delete succeed in the home directory.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        serverFactory.getUserManager().save(user);
        serverFactory.getFtplets().put("refuseEmptyList", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
                // The path is the server's virtual path with home as the root, so only the "sub
                // dir" directory matches.
                if(request.getCommand().equals("NLST") && session.getFileSystemView().getWorkingDirectory().getAbsolutePath().equals("/sub dir")) {
                    // Replying 550 and returning SKIP stops the server from running NLST, so no
                    // data connection is opened and the client must treat the reply as an error.
                    session.write(new DefaultFtpReply(550, "No files found"));
                    return FtpletResult.SKIP;
                }
                return FtpletResult.DEFAULT;
            }
        });
        server = serverFactory.createServer();
        server.start();
        // Read from the listener after start, when port 0 has been bound to a real port.
        port = serverFactory.getListener("default").getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The first client in this JVM shows the trial notice, which is clicked OK as a user does. */
    private static FTPClient connect() throws Exception {
        if(trialNoticeShown) return new FTPClient("127.0.0.1", port);
        // The constructor blocks until the notice is dismissed, so it runs inside clickThrough,
        // which clicks the localized OK button and returns the new client.
        FTPClient client = clickThrough("Trial Version", UIManager.getString("OptionPane.okButtonText"), () -> new FTPClient("127.0.0.1", port));
        // Set only after a client was made, so a failed first attempt lets the next call expect
        // the dialog again.
        trialNoticeShown = true;
        return client;
    }

    private static FTPClient login() throws Exception {
        FTPClient client = connect();
        assertTrue(client.authenticate("demo", "secret"));
        return client;
    }

    private static File serverFile(String name) {
        return new File(home, name);
    }

    @Test
    public void connectShowsTrialNoticeAndReadsWelcome() throws Exception {
        FTPClient client = connect();
        assertTrue(trialNoticeShown);
        // -- the 220 welcome is consumed, so the next reply is the one to USER. --
        assertTrue(client.authenticate("demo", "secret"));
        // -- a server that closes the control connection before its welcome is an I/O error. --
        try(ServerSocket closing = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Accepts one connection and closes it at once, so the client meets end of stream
            // where the 220 welcome should be.
            new Thread(() -> { try { closing.accept().close(); } catch(IOException e) { } }).start();
            assertThrows(IOException.class, () -> new FTPClient("127.0.0.1", closing.getLocalPort()));
        }
    }

    @Test
    public void authenticateTellsRightPasswordFromWrong() throws Exception {
        // Each check uses its own connection, so the refused login can't affect the second one.
        assertFalse(connect().authenticate("demo", "wrong"));
        assertTrue(connect().authenticate("demo", "secret"));
    }

    @Test
    public void helpReturnsWholeMultiLineReply() throws Exception {
        // The whole 214 reply comes back with its lines joined by CRLF; a hyphen after the code
        // marks continued lines and a space marks the last one.
        String[] lines = login().getHelp().split("\r\n");
        assertTrue(lines.length > 1);
        assertTrue(lines[0].startsWith("214-"));
        assertTrue(lines[lines.length - 1].startsWith("214 "));
    }

    @Test
    public void workingDirectoryFollowsChangesAndRejectsMissingOnes() throws Exception {
        FTPClient client = login();
        assertEquals("/", client.getCurrentDirectory());
        client.changeDirectoryTo("sub dir");
        assertEquals("/sub dir", client.getCurrentDirectory());
        // CWD to a directory that doesn't exist is reported as FTPException.
        assertThrows(FTPException.class, () -> client.changeDirectoryTo("missing"));
    }

    @Test
    public void dataTypeIsSetOnlyWhenTheServerAccepts() throws Exception {
        FTPClient client = login();
        client.setDataType(FTPClient.ASCII);
        assertEquals(FTPClient.ASCII, client.getDataType());
        // After switching to ASCII, the CRLF file is expected back with bare LF line ends.
        assertArrayEquals("one\ntwo\n".getBytes(), client.getServerFileBytes("text.txt"));
        // The server refuses an unknown type code, and the stored type must stay ASCII.
        assertThrows(FTPException.class, () -> client.setDataType("X"));
        assertEquals(FTPClient.ASCII, client.getDataType());
    }

    /**
     * The timeout fails the test instead of hanging if the client waits for a data connection that
     * the refused NLST never opens.
     */
    @Test(timeout = 10000)
    public void listFilesNamesTheDirectoryInAsciiAndFailsWhereTheServerRefuses() throws Exception {
        FTPClient client = login();
        // A new session starts in BINARY; listing switches it to ASCII and leaves it there.
        assertEquals(FTPClient.BINARY, client.getDataType());
        assertTrue(Arrays.asList(client.listFiles()).containsAll(Arrays.asList("text.txt", "binary.bin", "sub dir")));
        assertEquals(FTPClient.ASCII, client.getDataType());
        // -- the server refuses NLST in the empty "sub dir" and opens no data connection. --
        client.changeDirectoryTo("sub dir");
        assertThrows(FTPException.class, () -> client.listFiles());
        // The failed listing leaves the session in the directory it was in.
        assertEquals("/sub dir", client.getCurrentDirectory());
    }

    @Test
    public void serverFileBytesAreExactOrNullWithTheErrorTraced() throws Exception {
        FTPClient client = login();
        assertArrayEquals(BINARY, client.getServerFileBytes("binary.bin"));
        StringBuilder traced = new StringBuilder();
        client.addDebugListener(traced::append);
        // A missing file yields null instead of an exception, and the FTPException reaches
        // listeners as a stack trace whose first line holds its class and message.
        assertNull(client.getServerFileBytes("missing.bin"));
        assertTrue(traced.toString().contains(FTPException.class.getName() + ": Can't open data connection"));
    }

    @Test
    public void downloadWritesBinaryExactlyAndAsciiWithLocalLineEnds() throws Exception {
        FTPClient client = login();
        File binary = new File(folder.getRoot(), "binary.copy");
        client.download("binary.bin", binary.getPath());
        assertArrayEquals(BINARY, Files.readAllBytes(binary.toPath()));
        client.setDataType(FTPClient.ASCII);
        File text = new File(folder.getRoot(), "text.copy");
        client.download("text.txt", text.getPath());
        // The CRLF file downloaded in ASCII is expected on disk with bare LF line ends.
        assertArrayEquals("one\ntwo\n".getBytes(), Files.readAllBytes(text.toPath()));
        // Unlike getServerFileBytes, download reports a missing remote file by throwing
        // FTPException.
        assertThrows(FTPException.class, () -> client.download("missing.txt", text.getPath()));
    }

    @Test
    public void uploadPutsBinaryExactlyAndAsciiLines() throws Exception {
        FTPClient client = login();
        File local = folder.newFile("upload.bin");
        Files.write(local.toPath(), BINARY);
        client.upload(local.getPath(), "uploaded.bin");
        // Checked through the server's home directory, not through the client.
        assertArrayEquals(BINARY, Files.readAllBytes(serverFile("uploaded.bin").toPath()));
        client.setDataType(FTPClient.ASCII);
        Files.write(local.toPath(), "one\ntwo\n".getBytes());
        client.upload(local.getPath(), "uploaded.txt");
        // readAllLines accepts either line-end style, so this checks only the lines' content after
        // the ASCII upload.
        assertEquals(Arrays.asList("one", "two"), Files.readAllLines(serverFile("uploaded.txt").toPath()));
    }

    @Test
    public void deleteRemovesTheFileAndRejectsMissingOnes() throws Exception {
        FTPClient client = login();
        // The file is made directly in the home directory, so the client deletes something it
        // didn't upload.
        Files.write(serverFile("doomed.txt").toPath(), TEXT);
        client.delete("doomed.txt");
        assertFalse(serverFile("doomed.txt").exists());
        // A second delete of the now-missing file is refused.
        assertThrows(FTPException.class, () -> client.delete("doomed.txt"));
    }

    @Test
    public void disconnectEndsTheSessionAndClosesTheSockets() throws Exception {
        FTPClient client = login();
        client.disconnect();
        // After disconnect, any command on the closed control connection throws IOException.
        assertThrows(IOException.class, () -> client.getHelp());
    }

    @Test
    public void activeDataSocketCloseReleasesItsPortAndConnection() throws Exception {
        int free;
        // Opening and closing a ServerSocket on port 0 finds a port number that was free a moment
        // ago.
        try(ServerSocket probe = new ServerSocket(0)) { free = probe.getLocalPort(); }
        ActiveDataSocket data = new ActiveDataSocket(free);
        data.start();
        // The test connects to the started socket as the server side of an active-mode transfer
        // would.
        try(Socket peer = new Socket("127.0.0.1", free)) {
            peer.setSoTimeout(5000);
            while(!data.isReady()) Thread.sleep(10);
            data.close();
            // A read of -1 shows the accepted connection was closed; the 5 s read timeout keeps
            // the test from hanging.
            assertEquals(-1, peer.getInputStream().read());
        }
        // Binding the same port again succeeds only if close also released the listening socket.
        new ServerSocket(free).close();
    }

    @Test
    public void argumentWithLineBreakIsRefusedAndNothingIsSent() throws Exception {
        FTPClient client = login();
        // A CRLF inside an argument could carry a second command, so it must be refused with
        // IOException before anything is sent; the file still existing and the directory still
        // being / show that neither command ran.
        assertThrows(IOException.class, () -> client.changeDirectoryTo("x\r\nDELE text.txt"));
        assertTrue(serverFile("text.txt").exists());
        assertEquals("/", client.getCurrentDirectory());
    }

    @Test
    public void debugListenerTracesClientMessagesUntilRemoved() throws Exception {
        FTPClient client = login();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DefaultDebugListener listener = new DefaultDebugListener();
        listener.setMode(DebugListener.WEB_MODE);
        listener.setOutputStream(new PrintStream(bytes));
        client.addDebugListener(listener);
        client.getHelp();
        // One line per client message: the timestamped tag, then [client] and the message, ending
        // in a newline under web mode's default separator.
        assertTrue(bytes.toString(), bytes.toString().matches("\\[debug@\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\] \\[client\\] request HELP from server \\.\\.\\.\n"));
        client.removeDebugListener(listener);
        // Snapshot taken after removal; it must still match after another HELP, so a removed
        // listener receives nothing.
        String traced = bytes.toString();
        client.getHelp();
        assertEquals(traced, bytes.toString());
    }
}
