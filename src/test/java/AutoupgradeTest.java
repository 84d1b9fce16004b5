/*
 * Drives the autoupgrade window as a user would, reading its private components by reflection and
 * clicking Start on the Swing event thread against a DeviceStandIn on 127.0.0.2. The same window
 * runs twice: first with the right password, until the report ends in DONE and firmware.bin is in
 * the device folder, then with a wrong one, until it ends in ABORTED.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window as a person uses it, run from dist/ (the tests' working directory) against the
 * device stand-in.
 */
class AutoupgradeTest {
    @TempDir File device;

    @Test void startUpgradeRunsTheBundleAndAbortsOnAWrongPassword() throws Exception {
        DeviceStandIn standIn = new DeviceStandIn("127.0.0.2", device, "config", "secret");
        autoupgrade window = new autoupgrade();
        try {
            window.setVisible(true);
            JTextField host = part(window, "jtfHost");
            JPasswordField password = part(window, "jpfPass");
            JButton start = part(window, "jbStart");
            JTextPane report = part(window, "jtpReport");
            JEditorPane help = part(window, "jepHelp");
            assertEquals("127.0.0.1", host.getText());
            assertEquals("config", ((JTextField) part(window, "jtfUser")).getText());
            waitFor(() -> help.getText().contains("TestFTP"));

            host.setText("127.0.0.2");
            password.setText("secret");
            SwingUtilities.invokeAndWait(start::doClick);
            // Start being enabled again marks the end of the run, so the report ending is checked
            // only once it is final.
            waitFor(() -> start.isEnabled() && report.getText().endsWith("DONE"));
            assertTrue(new File(device, "firmware.bin").isFile());

            password.setText("wrong");
            SwingUtilities.invokeAndWait(start::doClick);
            waitFor(() -> start.isEnabled() && report.getText().endsWith("ABORTED"));
        } finally {
            window.dispose();
            standIn.stop();
            // The run leaves a parameter backup named after the host in the working directory, and
            // deleting it keeps later runs from finding it.
            new File("backup.par_127.0.0.2.bak").delete();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T part(autoupgrade window, String name) throws Exception {
        Field field = autoupgrade.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(window);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 600 times at 100 ms, about 60 seconds, then asserts once more so that a
        // timeout fails the test.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }
}
