import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * FTP client for the device: a control connection to port 21 and a passive data connection for
 * each transfer. Closing the stream of a transfer closes its data connection and reads its
 * completion reply.
 */
class FtpClient {
    private Socket control;
    private BufferedReader in;
    private PrintWriter out;
    private String response = "";

    /**
     * Connects to the FTP server on <code>host</code> and reads its greeting.
     */
    FtpClient(String host) throws IOException {
        control = new Socket(host, 21);
        in = new BufferedReader(new InputStreamReader(control.getInputStream()));
        out = new PrintWriter(control.getOutputStream());
        // The server's greeting must be read before the first command, or that command would get
        // the greeting as its reply.
        if (readReply() != 220) throw new FtpConnectException(response);
    }

    /**
     * The text of the server's last reply.
     */
    public String getResponseString() {
        return response;
    }

    public void login(String user, String password) throws IOException {
        int reply = command("USER " + user);
        // A server may accept USER alone with 230; PASS is sent only when it asks for one with
        // 331.
        if (reply == 331) reply = command("PASS " + password);
        if (reply != 230) throw new FtpLoginException(response);
    }

    public void binary() throws IOException {
        if (command("TYPE I") != 200) throw new FtpProtocolException(response);
    }

    public BufferedInputStream getBinary(String name) throws IOException {
        return new BufferedInputStream(openData("RETR " + name).getInputStream()) {
            public void close() throws IOException {
                // The data connection is closed first: for STOR that is how the server learns the
                // file has ended, and only then does it send 226, which endTransfer waits for.
                super.close();
                endTransfer();
            }
        };
    }

    public BufferedOutputStream putBinary(String name) throws IOException {
        return new BufferedOutputStream(openData("STOR " + name).getOutputStream()) {
            public void close() throws IOException {
                super.close();
                endTransfer();
            }
        };
    }

    public void closeServer() throws IOException {
        command("QUIT");
        control.close();
    }

    /**
     * Enters passive mode, connects the data connection and sends the transfer command.
     */
    private Socket openData(String cmd) throws IOException {
        if (command("PASV") != 227) throw new FtpProtocolException(response);
        // The reply ends in "(h1,h2,h3,h4,p1,p2)". Only the port is used: for (127,0,0,2,195,80)
        // it is 195 * 256 + 80 = 50000.
        String[] n = response.substring(response.indexOf('(') + 1, response.indexOf(')')).split(",");
        // The address in the reply is ignored; the data connection goes to the host of the control
        // connection.
        Socket data = new Socket(control.getInetAddress(), Integer.parseInt(n[4].trim()) * 256 + Integer.parseInt(n[5].trim()));
        int reply = command(cmd);
        if (reply != 125 && reply != 150) {
            data.close();
            throw new FtpProtocolException(response);
        }
        return data;
    }

    private void endTransfer() throws IOException {
        int reply = readReply();
        if (reply != 226 && reply != 250) throw new FtpProtocolException(response);
    }

    private int command(String cmd) throws IOException {
        // Written with an explicit CRLF, because println would use the platform's line separator.
        out.print(cmd + "\r\n");
        out.flush();
        return readReply();
    }

    /**
     * Reads one reply, all its lines when it has several, and returns its code.
     */
    private int readReply() throws IOException {
        response = "";
        String line;
        do {
            line = in.readLine();
            // Whatever was read of the reply so far is kept in the exception's message.
            if (line == null) throw new FtpProtocolException(response + "connection closed");
            response += line + "\n";
        } while (!line.matches("\\d{3}( .*)?") || !response.startsWith(line.substring(0, 3)));
        return Integer.parseInt(line.substring(0, 3));
    }
}
