/*
 * Checks that each failure of FtpClient surfaces as its own exception: ConnectException where
 * nothing listens, FtpLoginException for a rejected password, and FtpProtocolException when RETR
 * of a missing file gets neither 125 nor 150.
 */
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.ConnectException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpClientTest {
    @TempDir File device;

    @Test void errorsAreTold() throws Exception {
        assertThrows(ConnectException.class, () -> new FtpClient("127.0.0.3"));
        DeviceStandIn standIn = new DeviceStandIn("127.0.0.2", device, "config", "secret");
        try {
            assertThrows(FtpLoginException.class, () -> new FtpClient("127.0.0.2").login("config", "wrong"));
            FtpClient f = new FtpClient("127.0.0.2");
            f.login("config", "secret");
            assertThrows(FtpProtocolException.class, () -> f.getBinary("missing.bin"));
            f.closeServer();
        } finally {
            standIn.stop();
        }
    }
}
