/*
 * Feeds bundle lines to BundleMachine against one DeviceStandIn shared by every test, with a fresh
 * local folder and report pane for each test. run wires the Done and Abort callbacks to flags,
 * sets the source folder, host and lines, runs them, and returns the final report text. A document
 * listener collects every insertion, because some text shown during a run is gone from the final
 * report.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs bundle lines through BundleMachine against the device stand-in, as autoupgrade does.
 */
class BundleMachineTest {
    static final String HOST = "127.0.0.2";
    /**
     * The device and its in-memory parameters outlive each test, so a test that changes a
     * parameter must put it back; ifParCommandsSkipOnlyWhenTheValueIsLess relies on Timeout being
     * 30.
     */
    @TempDir static File device;
    static DeviceStandIn standIn;
    @TempDir File local;

    JTextPane pane = new JTextPane();
    StringBuilder printed = new StringBuilder();
    boolean done, aborted;

    @BeforeAll static void startDevice() throws Exception {
        standIn = new DeviceStandIn(HOST, device, "config", "secret");
    }

    @AfterAll static void stopDevice() {
        standIn.stop();
    }

    /** Keeps everything ever printed in the report, also what is removed later. */
    BundleMachineTest() {
        pane.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                try {
                    // The listener reads the inserted span from the document at its offset. It
                    // cannot throw a checked exception, so a BadLocationException is rethrown
                    // unchecked.
                    printed.append(e.getDocument().getText(e.getOffset(), e.getLength()));
                } catch (BadLocationException ex) {
                    throw new IllegalStateException(ex);
                }
            }
            public void removeUpdate(DocumentEvent e) {}
            public void changedUpdate(DocumentEvent e) {}
        });
    }

    /** Runs the lines as autoupgrade hands them over and returns the report. */
    String run(String password, String... lines) {
        BundleMachine bm = new BundleMachine(pane);
        bm.ResultC = new ResultCommand() {
            public void Done() { done = true; }
            public void Abort() { aborted = true; }
        };
        // Local file names are appended to SourcePath, which is why it ends in a separator; the
        // backup file, for example, ends up as local/backup.par_127.0.0.2.bak.
        bm.SourcePath = local.getPath() + File.separator;
        bm.setHost(HOST, "config", password);
        bm.setBundleCommands(lines);
        // run reports through ResultC and appends DONE or ABORTED to the report, while Execute
        // only returns whether the lines succeeded.
        bm.run();
        return pane.getText();
    }

    @Test void ftpPutWaitsForTheDeviceWputAndGetMoveTheFile() throws Exception {
        Files.writeString(new File(local, "fw.bin").toPath(), "firmware 2.0");
        // Each transfer line names the local file first and the device file second. For example,
        // get;back.bin;fw2.bin fills the local back.bin from the device's fw2.bin.
        String report = run("secret", "TestFTP", "ftp;put;fw.bin;fw.bin;100", "ftp;wput;fw.bin;fw2.bin;0", "ftp;get;back.bin;fw2.bin");
        assertTrue(done && report.endsWith("DONE"), report);
        // The reset notice is checked in printed because it is no longer in the final report.
        assertTrue(printed.toString().contains("---RESETTING---"), printed.toString());
        assertEquals("firmware 2.0", Files.readString(new File(device, "fw.bin").toPath()));
        assertEquals("firmware 2.0", Files.readString(new File(device, "fw2.bin").toPath()));
        assertEquals("firmware 2.0", Files.readString(new File(local, "back.bin").toPath()));
        // A null pane shows that Execute works without any report.
        BundleMachine withoutReport = new BundleMachine(null);
        withoutReport.SourcePath = local.getPath() + File.separator;
        withoutReport.setHost(HOST, "config", "secret");
        withoutReport.setBundleCommands(new String[] {"ftp;wput;fw.bin;fw3.bin;100"});
        assertTrue(withoutReport.Execute());
    }

    @Test void testFtpWithAWrongPasswordAborts() {
        String report = run("wrong", "TestFTP", "End");
        assertTrue(aborted && report.contains("The connection is not open for FTP!") && report.endsWith("ABORTED"), report);
    }

    @Test void parameterBankIsSavedChangedAndPutBack() throws Exception {
        String report = run("secret", "HTTPGet;backup.par;backup.par", "PutPar;Timeout;45", "CheckPar;Timeout;45;Not set!",
                "HTTPPutParbank;backup.par;backup.par", "CheckPar;Timeout;30;Not restored!");
        assertTrue(done && report.endsWith("DONE"), report);
        // The bank line number in front of Timeout depends on the order of the entries, so only
        // the text from the closing bracket onward is matched.
        assertTrue(Files.readString(new File(local, "backup.par_" + HOST + ".bak").toPath()).contains("]Timeout=30\n"));
    }

    @Test void checkParFailsWithItsMessageAndAWrongPasswordIsNamed() {
        String report = run("secret", "CheckPar;Version;9;Wrong firmware!");
        assertTrue(report.endsWith("ERROR! Expected: 9\nWrong firmware!\nABORTED"), report);
        // A failing check also tints the pane light red, 255,220,220.
        assertEquals(new Color(255, 220, 220), pane.getBackground());
        report = run("wrong", "CheckPar;Version;1;Wrong firmware!");
        assertTrue(aborted && report.contains("Wrong password or user!"), report);
    }

    @Test void ifParCommandsSkipOnlyWhenTheValueIsLess() {
        String report = run("secret",
                "IfParLessSkipToLine;Version;2.0;2", "AddStep;A", "IfParLessSkipToLine;Version;0.5;4", "AddStep;B",
                "IfParLessSkipToLabel;Version;2.0;one", "AddStep;C", ":one",
                "IfParLessSkipToLabel;Version;0.5;two", "AddStep;D", ":two", "% 30 is less than 100 as a number only",
                "IfParFloatLessSkipToLine;Timeout;100;13", "AddStep;E", "IfParFloatLessSkipToLine;Timeout;5;15", "AddStep;F",
                "IfParFloatLessSkipToLabel;Timeout;100;three", "AddStep;G", ":three",
                "IfParFloatLessSkipToLabel;Timeout;5;four", "AddStep;H", ":four");
        // Each step ends in a newline, and a blank line comes before DONE.
        assertEquals("B\nD\nF\nH\n\nDONE", report);
    }

    @Test void aSecondRunStartsFromTheFirstLine() {
        BundleMachine bm = new BundleMachine(pane);
        bm.setHost(HOST, "config", "secret");
        bm.setBundleCommands(new String[] {"IfParLessSkipToLine;Version;2.0;1", "IfParLessSkipToLabel;Version;2.0;none"});
        assertTrue(bm.Execute());
        bm.setBundleCommands(new String[] {"AddStep;A", "AddStep;B"});
        assertTrue(bm.Execute());
        assertEquals("A\nB\n", pane.getText());
    }

    @Test void okStepStrikesTheStepAndMarksTheNextEndStopsEarly() {
        // OKStep;1 strikes the first step and makes the next one italic. "one\n" is 4 characters
        // long, so offset 4 is the first character of "two". End stops the run before "never".
        String report = run("secret", "AddStep;one", "AddStep;two", "OKStep;1", "End", "AddStep;never");
        assertTrue(done && report.equals("one\ntwo\n\nDONE"), report);
        StyledDocument doc = pane.getStyledDocument();
        assertTrue(StyleConstants.isStrikeThrough(doc.getCharacterElement(0).getAttributes()));
        assertTrue(StyleConstants.isItalic(doc.getCharacterElement(4).getAttributes()));
    }

    @Test void errMessageAndAnUnknownCommandAbort() {
        assertTrue(run("secret", "ErrMessage;Stop here", "End").endsWith("Stop here\nABORTED"));
        assertTrue(aborted);
        // The instance is reused here, so the flag is cleared before the second run.
        aborted = false;
        assertTrue(run("secret", "Bogus").contains("Bundle file syntax error: Bogus"));
        assertTrue(aborted);
    }
}
