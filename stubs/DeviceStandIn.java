import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the network device that autoupgrade upgrades; not the device's own software.
 * HTTP on port 80 and FTP on port 21 of one loopback address, both with one user and password.
 * FTP reads and writes the device's folder, and HTTP answers its files, index.htm, getpar.ssi,
 * putpar.cgi and backup.par from the parameters, which start from device.par and stay in memory.
 * Start: folder user password [address], address 127.0.0.1 when none is given.
 */
public class DeviceStandIn {
    private final Properties params = new Properties();
    private final File folder;
    private final HttpServer http;
    private final FtpServer ftp;

    public DeviceStandIn(String address, File folder, final String user, final String password) throws Exception {
        this.folder = folder;
        folder.mkdirs();
        params.load(DeviceStandIn.class.getResourceAsStream("/device.par"));

        http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        http.createContext("/", this::answer).setAuthenticator(new BasicAuthenticator("device") {
            public boolean checkCredentials(String u, String p) {
                return u.equals(user) && p.equals(password);
            }
        });
        http.start();

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(address);
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser ftpUser = new BaseUser();
        ftpUser.setName(user);
        ftpUser.setPassword(password);
        ftpUser.setHomeDirectory(folder.getAbsolutePath());
        ftpUser.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(ftpUser);
        ftp = factory.createServer();
        ftp.start();
    }

    public void stop() {
        http.stop(0);
        ftp.stop();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = null;
        if (path.equals("/index.htm")) {
            body = "<html><body>Device stand-in</body></html>";
        } else if (path.equals("/getpar.ssi")) {
            body = params.getProperty(decode(query.substring(query.indexOf('=') + 1)), "");
        } else if (path.equals("/putpar.cgi")) {
            int eq = query.indexOf('=');
            params.setProperty(decode(query.substring(0, eq)), decode(query.substring(eq + 1)));
            body = "OK";
        } else if (path.equals("/backup.par")) {
            StringBuilder bank = new StringBuilder();
            int n = 0;
            for (String name : params.stringPropertyNames()) {
                bank.append(String.format("[RW%02d]%s=%s\n", n++, name, params.getProperty(name)));
            }
            body = bank.toString();
        }
        File file = new File(folder, path);
        byte[] reply = body != null ? body.getBytes(StandardCharsets.UTF_8)
                : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        if (reply != null) exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        new DeviceStandIn(args.length > 3 ? args[3] : "127.0.0.1", new File(args[0]), args[1], args[2]);
        System.out.println("Device stand-in running; Ctrl-C stops it.");
    }
}
