import java.io.File;

import com.galrarex.debug.DefaultDebugListener;
import com.galrarex.ftp.FTPClient;

/**
 * Logs in to an FTP server, lists the current directory, uploads FILE under its file name
 * and downloads it back to FILE.copy. Run from the project folder after the build:<br>
 * <code>java -cp target/classes example/FTPExample.java HOST PORT USER PASSWORD FILE</code>
 */
public class FTPExample {
    public static void main(String[] args) throws Exception {
        FTPClient client = new FTPClient(args[0], Integer.parseInt(args[1]));
        // -- STANDALONE_MODE by default: the protocol trace shows on System.out. --
        client.addDebugListener(new DefaultDebugListener());
        if(!client.authenticate(args[2], args[3])) {
            System.out.println("The login was refused.");
            client.disconnect();
            return;
        }
        System.out.println("Current directory: " + client.getCurrentDirectory());
        for(String name : client.listFiles()) {
            System.out.println("  " + name);
        }
        client.setDataType(FTPClient.BINARY);
        String name = new File(args[4]).getName();
        client.upload(args[4], name);
        client.download(name, args[4] + ".copy");
        client.disconnect();
    }
}
