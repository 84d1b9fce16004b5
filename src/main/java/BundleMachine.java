/*
 * Runs a script of semicolon-separated commands against one host and reports progress in an
 * optional styled text pane. Execute walks the Commands array, dispatching on the first token to
 * handlers that do FTP transfers, HTTP downloads with Basic authentication, parameter writes and
 * reads through CGI queries, reachability polling, and forward jumps by index or label. Call
 * setBundleCommands and setHost (and set SourcePath if needed) before Execute or run. The handlers
 * share the host credentials, the GotoLine/GotoLabel jump state, the recorded step positions and
 * the PText snapshot. Many handlers print a section and then erase it on success, so the pane
 * keeps mainly steps, failures and errors. ResultC, when set, gets Done or Abort.
 */
import java.awt.Color;
import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Vector;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import java.util.Base64;

public class BundleMachine implements Runnable {
    /**
     * Report pane; it may be null, and every method that touches it checks for null first, so a
     * null pane runs the script with no display.
     */
    private JTextPane jepReport;
    /**
     * Script lines; each is split on ';' and Tokens[0] is matched by prefix, so "Endless" would
     * also run as End.
     */
    private String Commands[];
    /**
     * For each AddStep, x is the document offset where its text starts and y the offset where it
     * ends; OKStep n reads entry n-1.
     */
    private Vector<Point> StepsPos;
    /**
     * Text of each step, including its trailing newline, kept parallel to StepsPos so OKStep can
     * rewrite the same characters with a new style.
     */
    private Vector<String> StepsStrings;
    /**
     * Zero-based index to jump to, set by the skip-to-line commands. Execute only moves forward to
     * it, so a target at or before the current index has no effect.
     */
    private int GotoLine;
    /**
     * While this is non-empty, Execute runs no commands and only looks for a line starting with
     * ':' plus this label. If no such line exists, the rest of the script, End included, is
     * skipped.
     */
    private String GotoLabel;

    private String pass;
    private String user;
    private String host;

    /**
     * Report text captured when an ftp command starts; the FTP and parameter-bank error handlers
     * reset the pane to this text plus the error, which drops their partial output.
     */
    private String PText;

    /**
     * Prefix joined directly to local file names with no separator added, so it must end with one
     * if it names a directory.
     */
    public String SourcePath;

    /**
     * Bit flags that can be ORed together for the text_manipulation argument of Replace.
     */
    private static final int TEXT_BOLD = 0x01;
    private static final int TEXT_STRIKE_THROUGH = 0x02;
    private static final int TEXT_ITALIC = 0x04;

    private Color ClrGreen;
    private Color ClrBlue;

    /**
     * Optional listener; Done is called on success and Abort on several failure paths, and null is
     * skipped.
     */
    public ResultCommand ResultC;

    /**
     * Report may be null; the two custom colours are dark green for finished steps and dark blue
     * for pending ones.
     */
    public BundleMachine(JTextPane Report) {
        jepReport = Report;
        StepsPos = new Vector<Point>();
        StepsStrings = new Vector<String>();
        SourcePath = "";
        GotoLine = 0;
        GotoLabel = "";
        ClrGreen = new Color(0,100,0);
        ClrBlue = new Color(0,0,100);
    }

    /**
     * Only "backup.par" is renamed so each host gets its own backup file; for host "dev1" it
     * becomes "backup.par_dev1.bak". Any other name is returned unchanged.
     */
    private String getCorrectFilename(String oldFilename) {
        if (oldFilename.equals("backup.par")) return oldFilename + "_" + host + ".bak";
        else return oldFilename;
    }

    /**
     * Stores the array reference without copying it. If it was never set, Execute's general catch
     * reports the resulting exception.
     */
    public void setBundleCommands(String[] BundleCommands) {
        Commands = BundleCommands;
    }

    public void setHost(String h, String u, String p) {
        host = h;
        user = u;
        pass = p;
    }

    /**
     * Resets jump and step state, clears the pane, then runs the commands in order. It returns
     * true on End or at the end of the array, and false on the first failure. Here, Abort is
     * called only for an empty token list, ErrMessage, a syntax error or an exception. Other false
     * results return without it.
     */
    public boolean Execute() {
        try {
            StepsPos.clear();
            StepsStrings.clear();
            GotoLine = 0;
            GotoLabel = "";
            if (jepReport != null) jepReport.setText("");
            if (jepReport != null) jepReport.setBackground(Color.white);
            for (int i=0;i<Commands.length;i++) {
                // A jump takes effect at the top of the next iteration: a skip at i=3 with target
                // 7 finds i=4 after the increment, sets i=7, and index 7 runs next.
                if (GotoLine > i) i = GotoLine;
                // String.split drops trailing empty strings, so a line made only of ';' characters
                // yields an empty array, which the next check rejects.
                String[] Tokens = Commands[i].split(";");

                if (Tokens.length < 1) {
                    if (ResultC != null) ResultC.Abort();
                    return false;
                }

                // Label search takes priority over every command; the matching label line only
                // clears the search and is itself a no-op.
                if (!GotoLabel.isEmpty()) {
                    if (Tokens[0].startsWith(":" + GotoLabel)) {
                        GotoLabel = "";
                    }
                } else if (Tokens[0].startsWith("ftp")) {
                    // Each handler reports its own failure in the pane; returning false here stops
                    // the script immediately.
                    if (!ExecFTP(Tokens)) return false;
                } else if (Tokens[0].startsWith("AddStep")) {
                    if (!ExecAddStep(Tokens)) return false;
                } else if (Tokens[0].startsWith("OKStep")) {
                    if (!ExecOKStep(Tokens)) return false;
                } else if (Tokens[0].startsWith("PutPar")) {
                    if (!ExecPutPar(Tokens)) return false;
                } else if (Tokens[0].startsWith("HTTPGet")) {
                    if (Tokens.length < 3) return false;
                    if (!HTTPGet(Tokens[1], SourcePath + getCorrectFilename(Tokens[2]))) return false;
                } else if (Tokens[0].startsWith("HTTPPutParbank")) {
                    if (Tokens.length < 3) return false;
                    if (!HTTPPutParbank(Tokens[1], SourcePath + getCorrectFilename(Tokens[2]))) return false;
                } else if (Tokens[0].startsWith("CheckPar")) {
                    if (Tokens.length < 4) return false;
                    if (!CheckPar(Tokens[1],Tokens[2],Tokens[3])) return false;
                } else if (Tokens[0].startsWith("Ping")) {
                    if (Tokens.length < 1) return false;
                    // Waits up to 30 seconds for the host to answer HTTP.
                    if (!PingWait(30)) return false;
                } else if (Tokens[0].startsWith("TestFTP")) {
                    if (!TestFTP()) return false;
                } else if (Tokens[0].startsWith("IfParLessSkipToLine")) {
                    if (Tokens.length < 4) return false;
                    if (!IfParLessSkipToLine(Tokens[1],Tokens[2],Tokens[3])) return false;
                } else if (Tokens[0].startsWith("IfParLessSkipToLabel")) {
                    if (Tokens.length < 4) return false;
                    if (!IfParLessSkipToLabel(Tokens[1],Tokens[2],Tokens[3])) return false;
                } else if (Tokens[0].startsWith("IfParFloatLessSkipToLine")) {
                    if (Tokens.length < 4) return false;
                    if (!IfParFloatLessSkipToLine(Tokens[1],Tokens[2],Tokens[3])) return false;
                } else if (Tokens[0].startsWith("IfParFloatLessSkipToLabel")) {
                    if (Tokens.length < 4) return false;
                    if (!IfParFloatLessSkipToLabel(Tokens[1],Tokens[2],Tokens[3])) return false;
                } else if (Tokens[0].startsWith("End")) {
                    if (ResultC != null) ResultC.Done();
                    return true;
                } else if (Tokens[0].startsWith("ErrMessage")) {
                    if (Tokens.length < 2) return false;
                    ErrMessage(Tokens[1]);
                    if (ResultC != null) ResultC.Abort();
                    return false;
                } else if (!Tokens[0].startsWith(":") && !Tokens[0].startsWith("%")) {
                    Print("Bundle file syntax error: " + Tokens[0], Color.red);
                    if (ResultC != null) ResultC.Abort();
                    return false;
                }
            }
            if (ResultC != null) ResultC.Done();
            return true;
        } catch (ConnectException e) {
            Print("\nError: " + e.toString(), Color.red);
            Print("\nCould not establish connection! ", Color.red);
            if (ResultC != null) ResultC.Abort();
            return false;
        } catch (IOException e) {
            Print("\nError: " + e.toString(), Color.red);
            // Matches the message text that URLConnection gives for an HTTP 401 status, so a bad
            // login gets its own hint.
            if (e.getMessage().startsWith("Server returned HTTP response code: 401")) {
                Print("\nWrong password or user! ", Color.red);
            }
            if (ResultC != null) ResultC.Abort();
            return false;
        } catch (Exception e) {
            Print("\nError: " + e.toString(), Color.red);
            if (ResultC != null) ResultC.Abort();
            return false;
        }
    }

    /**
     * Tokens[1] chooses the sub-command. put uploads Tokens[2] as Tokens[3] with a wait of
     * Tokens[4] milliseconds, then polls the host for up to 120 s. wput uploads without polling.
     * get downloads remote Tokens[3] into local Tokens[2]. A non-numeric wait throws, and Execute
     * reports it.
     */
    public boolean ExecFTP(String[] Tokens) {
        // The snapshot must be taken before any FTP output so the error handlers can return to
        // this state.
        if (jepReport != null) PText=jepReport.getText();
        if (Tokens.length < 2) return false;
        if (Tokens[1].startsWith("put")) {
            if (Tokens.length < 5) return false;
            if (!FTPPut(SourcePath + getCorrectFilename(Tokens[2]),Tokens[3],Float.parseFloat(Tokens[4]))) return false;
            if (!PingWait(120)) return false;
        } else if (Tokens[1].startsWith("wput")) {
            if (Tokens.length < 5) return false;
            if (!FTPPut(SourcePath + getCorrectFilename(Tokens[2]),Tokens[3],Float.parseFloat(Tokens[4]))) return false;
        } else if (Tokens[1].startsWith("get")) {
            if (Tokens.length < 4) return false;
            if (!FTPGet(Tokens[3],SourcePath + getCorrectFilename(Tokens[2]))) return false;
        } else return false;

        return true;
    }

    /**
     * Logs in, switches to binary, and copies the remote file into TargetFileName in 1024-byte
     * chunks. HeadEnd is the end offset, which is the length plus one. With 100 characters
     * present, HeadEnd is 101. If 40 characters are then printed, the end offset becomes 141, and
     * Replace(100, 40, ...) erases exactly this section. On IOException the pane is reset to PText
     * plus the error.
     */
    public boolean FTPGet(String SourceFileName, String TargetFileName) {
        String  Msg="";

        StyledDocument  HeadDoc = null;
        int HeadEnd = 0;

        try {
            FtpClient f = new FtpClient(host);
            if (jepReport != null) HeadDoc=jepReport.getStyledDocument();
            if (jepReport != null) HeadEnd=HeadDoc.getEndPosition().getOffset();
            Print("\n\n--- FTP GET ---\n" + f.getResponseString(), Color.BLACK);

            f.login(user,pass);
            Print(f.getResponseString(), Color.BLACK);
            f.binary();
            BufferedInputStream    bufGet;
            bufGet = f.getBinary(SourceFileName);

            BufferedOutputStream   bufOut;
            bufOut = new BufferedOutputStream(new FileOutputStream(TargetFileName));

            int i;
            byte[] b = new byte[1024];
            while ((i = bufGet.read(b)) != -1) {
                bufOut.write(b,0,i);
            }
            bufGet.close();
            bufOut.flush();
            bufOut.close();
            f.closeServer();

            Print(f.getResponseString(), Color.BLACK);
            if (jepReport != null) Replace(HeadEnd-1,HeadDoc.getEndPosition().getOffset()-HeadEnd, "", Color.BLACK);
            if (jepReport != null) jepReport.repaint();

        }
        catch (IOException ex) {
            ex.printStackTrace();
            System.out.println("FTP E: " + ex.toString());
            Msg+="\n"+ ex.toString();
            if (jepReport != null) jepReport.setText(PText + Msg);
            if (jepReport != null) jepReport.repaint();
            return false;
        }
        if (jepReport != null) jepReport.repaint();
        return true;
    }

    /**
     * Uploads SourceFileName as TargetFileName in binary mode. When Wait is positive, it then
     * shows a 20-character bar that fills over Wait milliseconds. Each of the 20 steps sleeps
     * round(Wait/20), so a Wait of 10000 gives 500 ms steps and 10 s in total. On IOException the
     * pane is reset to PText plus the error.
     */
    public boolean FTPPut(String SourceFileName, String TargetFileName, float Wait) {
        String  Msg="";

        StyledDocument  HeadDoc = null;
        int HeadEnd = 0;

        try {
            FtpClient f = new FtpClient(host);
            if (jepReport != null) HeadDoc=jepReport.getStyledDocument();
            if (jepReport != null) HeadEnd=HeadDoc.getEndPosition().getOffset();
            Print("\n\n--- FTP PUT ---\n" + f.getResponseString(), Color.BLACK);

            f.login(user,pass);
            Print(f.getResponseString(), Color.BLACK);
            f.binary();
            BufferedOutputStream    bufPut;
            bufPut = f.putBinary(TargetFileName);

            BufferedInputStream   bufIn;
            bufIn = new BufferedInputStream(new FileInputStream(SourceFileName));

            int i;
            byte[] b = new byte[1024];
            while ((i = bufIn.read(b)) != -1) {
                bufPut.write(b,0,i);
            }
            bufIn.close();
            bufPut.flush();
            bufPut.close();
            f.closeServer();

            Print(f.getResponseString(), Color.BLACK);
            if (Wait > 0) Print("\n---RESETTING---", Color.BLACK);

            if (Wait > 0) try {
                StyledDocument  NormDoc = null;
                Print("\n",ClrBlue);
                if (jepReport != null) NormDoc=jepReport.getStyledDocument();
                // P is the length before the bar is printed, so Replace(P, 20, ...) overwrites
                // exactly the 20 bar characters. Step j shows j '+' followed by 20-j '>'.
                int P = (NormDoc != null) ? NormDoc.getLength() : 0;
                Print("oooooooooooooooooooo",ClrBlue);

                for (int j=1;j<=20;j++) {
                    String ic = "";
                    for (int k=1;k<=20;k++) {
                        if (k<=j) ic=ic+"+";
                        else ic=ic+">";
                    }

                    Replace(P,20,ic, ClrBlue);
                    Thread.sleep(Math.round(Wait / 20));
                }
            } catch (InterruptedException ie) {}

            // Erases the header, the server replies and the bar together, because all of them were
            // printed after HeadEnd.
            if (jepReport != null) Replace(HeadEnd-1,HeadDoc.getEndPosition().getOffset()-HeadEnd, "", Color.BLACK);
            if (jepReport != null) jepReport.repaint();

        }
        catch (IOException ex) {
            ex.printStackTrace();
            System.out.println("FTP E: " + ex.toString());
            Msg+="\n"+ ex.toString();
            if (jepReport != null) jepReport.setText(PText + Msg);
            if (jepReport != null) jepReport.repaint();
            return false;
        }
        if (jepReport != null) jepReport.repaint();
        return true;
    }

    /**
     * Prints the step text in blue and records its offsets. With no pane nothing is recorded, and
     * OKStep also returns early in that case, so the two stay in step.
     */
    public boolean ExecAddStep(String[] Tokens) {
        if (jepReport == null) return true;

        if (Tokens.length < 2) return false;
        StyledDocument doc = jepReport.getStyledDocument();
        // The end offset minus one equals the current length, the start of the text about to be
        // inserted.
        int SStart = doc.getEndPosition().getOffset() - 1;
        Print(Tokens[1] + "\n",ClrBlue);
        int SEnd = doc.getEndPosition().getOffset() - 1;
        StepsPos.add(new Point(SStart, SEnd));
        StepsStrings.add(Tokens[1] + "\n");
        return true;
    }

    /**
     * Marks 1-based step n green, bold and struck through, and highlights step n+1 in bold italic
     * blue if it exists. The replacement text equals the original, so lengths do not change and
     * all recorded offsets stay valid. An n of 0 or less throws, and Execute's catch reports it.
     */
    public boolean ExecOKStep(String[] Tokens) {
        if (jepReport == null) return true;

        if (Tokens.length < 2) return false;
        int n = Integer.parseInt(Tokens[1]);
        if (n > StepsPos.size()) return false;
        Point P = StepsPos.get(n-1);
        String t= StepsStrings.get(n-1);
        Replace(P.x, P.y - P.x, t, ClrGreen, TEXT_BOLD | TEXT_STRIKE_THROUGH);

        if (n < StepsStrings.size()) {
            P = StepsPos.get(n);
            t= StepsStrings.get(n);
            Replace(P.x, P.y - P.x, t, ClrBlue, TEXT_BOLD | TEXT_ITALIC);
        }
        return true;
    }

    /**
     * Entry point for running the script on a separate thread; the pane background ends light
     * green on success or light red on failure.
     */
    public void run() {
        if (Execute()) {
            if (jepReport != null) jepReport.setBackground(new Color(220,255,220));
            Print("\nDONE", ClrGreen);
        } else {
            if (jepReport != null) jepReport.setBackground(new Color(255,220,220));
            Print("\nABORTED", Color.RED);
        }
    }


    /**
     * Appends Msg at the end of the document using a style registered under the name "black" with
     * the requested foreground colour. BadLocationException is only logged.
     */
    public void Print(String Msg, Color foreground) {
        if (jepReport == null) return;
        try {
            StyledDocument  doc = jepReport.getStyledDocument();
            Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
            Style s = doc.addStyle("black", def);

            StyleConstants.setForeground(s, foreground);
            doc.insertString (doc.getLength(), Msg, s);
            jepReport.repaint();
        } catch ( BadLocationException e ) {
            System.out.println("BadLocationException: " + e.toString() + " " + e.offsetRequested());
        }
    }

    /**
     * Plain variant with bold, strike-through and italic all cleared.
     */
    private void Replace(int Start, int Len, String Msg, Color foreground) {
        Replace(Start, Len, Msg, foreground, 0);
    }

    /**
     * Removes Len characters at Start and inserts Msg there. Each flag bit turns its attribute on,
     * and a missing bit turns it off explicitly. An out-of-range Start or Len is only logged to
     * standard output.
     */
    private void Replace(int Start, int Len, String Msg, Color foreground, int text_manipulation) {
        if (jepReport == null) return;

        try {
            StyledDocument  doc = jepReport.getStyledDocument();
            Style def = StyleContext.getDefaultStyleContext().
                    getStyle(StyleContext.DEFAULT_STYLE);
            Style s = doc.addStyle("black", def);

            StyleConstants.setForeground(s, foreground);
            StyleConstants.setBold(s, (text_manipulation & TEXT_BOLD)!=0);
            StyleConstants.setStrikeThrough(s, (text_manipulation & TEXT_STRIKE_THROUGH)!=0);
            StyleConstants.setItalic(s, (text_manipulation & TEXT_ITALIC)!=0);

            doc.remove(Start,Len);
            doc.insertString (Start, Msg, s);
            jepReport.repaint();
        } catch ( BadLocationException e ) {
            System.out.println("BadLocationException: " + e.toString() + " " + e.offsetRequested());
        }
    }

    public boolean HTTPGet(String SourceFileName, String TargetFileName) {
        StyledDocument  HeadDoc = null;
        int HeadEnd = 0;

        if (jepReport != null) HeadDoc=jepReport.getStyledDocument();
        if (jepReport != null) HeadEnd=HeadDoc.getEndPosition().getOffset();
        Print("\nGET http://" + host + "/" + SourceFileName, Color.BLACK);
        try {
            URL url = new URL(new URL("http://"+host), SourceFileName);
            URLConnection conn = url.openConnection();
            conn.setDoInput (true);
            conn.setDoOutput (true);
            conn.setUseCaches (false);

            String userPassword = user + ":" + pass;
            // The user:password pair is Base64-encoded as the HTTP Basic scheme requires; getBytes
            // uses the platform default charset.
            String encoding = Base64.getEncoder().encodeToString(userPassword.getBytes());
            conn.setRequestProperty("Authorization", "Basic " + encoding);

            // Get the response
            InputStream content = conn.getInputStream();
            BufferedReader in   = new BufferedReader (new InputStreamReader (content));
            BufferedOutputStream   bufOut;
            bufOut = new BufferedOutputStream(new FileOutputStream(TargetFileName));
            String line;
            while ((line = in.readLine()) != null) {
                line=line+"\n";
                bufOut.write(line.getBytes());
            }
            in.close();
            bufOut.flush();
            bufOut.close();
        } catch (Exception e) {
            System.out.println(e.toString());
            Print(e.toString(), Color.RED);
            return false;
        }
        if (jepReport != null) Replace(HeadEnd-1,HeadDoc.getEndPosition().getOffset()-HeadEnd, "", Color.BLACK);
        if (jepReport != null) jepReport.repaint();
        return true;
    }

    /**
     * Performs the same authenticated request as HTTPGet but joins the reply lines with no
     * separator, so a reply of "12\n" returns "12". Exceptions are left to the caller.
     */
    public String getData(String file) throws MalformedURLException, IOException {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        URL url = new URL(new URL("http://"+host), file);
        URLConnection conn = url.openConnection();
        conn.setDoInput (true);
        conn.setDoOutput (true);
        conn.setUseCaches (false);

        String userPassword = user + ":" + pass;
        String encoding = Base64.getEncoder().encodeToString(userPassword.getBytes());
        conn.setRequestProperty("Authorization", "Basic " + encoding);

        // Get the response
        InputStream content = conn.getInputStream();
        BufferedReader in   = new BufferedReader (new InputStreamReader (content));
        String line;
        while ((line = in.readLine()) != null) pw.print(line);
        return sw.toString();
    }

    /**
     * The value is URL-encoded as UTF-8, but the parameter name is inserted as given. Any failure
     * returns null, which ExecPutPar reports as no reply.
     */
    public String sendPutPar(String sPararg, String sValue) {
        try {
            return getData("putpar.cgi?" + sPararg + "=" + URLEncoder.encode(sValue, "UTF-8"));
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return null;
    }

    /**
     * Tokens[1] is the parameter name and Tokens[2] its value. Only a successful reply erases the
     * section; any reply text counts as success.
     */
    public boolean ExecPutPar(String[] Tokens) {
        if (Tokens.length < 3) return false;

        StyledDocument  HeadDoc = null;
        int HeadEnd = 0;

        if (jepReport != null) HeadDoc=jepReport.getStyledDocument();
        if (jepReport != null) HeadEnd=HeadDoc.getEndPosition().getOffset();

        Print("\nputpar: " + Tokens[1] + "=" + Tokens[2], Color.black);
        String Result = sendPutPar(Tokens[1],Tokens[2]);
        if (Result==null) {
            Print("\nNo reply", Color.red);
            return false;
        }
        Print("\nOk", Color.black);

        if (jepReport != null) Replace(HeadEnd-1,HeadDoc.getEndPosition().getOffset()-HeadEnd, "", Color.BLACK);
        if (jepReport != null) jepReport.repaint();
        return true;
    }

    /**
     * Execute passes Tokens[1] as TargetFileName and the local path as SourceFileName; only
     * SourceFileName is used. Each line starting with "[RW" becomes a putpar request. Everything
     * from index 6 up to and including '=' is used as the query prefix, and the rest is
     * URL-encoded as the value. For "[RW01]speed=5", indexOf gives 11, EqPos is 12, and the
     * request is "putpar.cgi?speed=5".
     */
    public boolean HTTPPutParbank(String TargetFileName, String SourceFileName) {
        String  Msg="";

        StyledDocument  HeadDoc = null;
        int HeadEnd = 0;

        try {
            if (jepReport != null) HeadDoc=jepReport.getStyledDocument();
            if (jepReport != null) HeadEnd=HeadDoc.getEndPosition().getOffset();
            Print("\nUploading parametar bank...", Color.BLACK);

            BufferedReader in;
            in = new BufferedReader(new FileReader(SourceFileName));

            String line="";

            int i =0;
            while ((line = in.readLine()) != null) {
                i++;
                // Lines starting with "[RW" are sent to the device as parameters
                if (line.startsWith("[RW")) {
                    // A line without '=' gives EqPos 0, so substring(6, 0) throws
                    // StringIndexOutOfBoundsException. That is not an IOException, so Execute's
                    // general catch handles it.
                    int EqPos = line.indexOf("=") + 1;
                    getData("putpar.cgi?" + line.substring(6, EqPos) + URLEncoder.encode(line.substring(EqPos), "UTF8"));
                }
                Print("\nUploading parametar bank: line " + String.valueOf(i), Color.BLACK);
                if (jepReport != null) jepReport.repaint();
                // At i = 9, 19, 29 and so on, the accumulated "line N" messages are erased, so the
                // pane shows at most about ten of them.
                if (i % 10 == 9) if (jepReport != null) Replace(HeadEnd-1,HeadDoc.getEndPosition().getOffset()-HeadEnd, "", Color.BLACK);
            }
            in.close();

            if (jepReport != null) Replace(HeadEnd-1,HeadDoc.getEndPosition().getOffset()-HeadEnd, "", Color.BLACK);
            if (jepReport != null) jepReport.repaint();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            System.out.println(": " + ex.toString());
            Msg+="\n"+ ex.toString();
            if (jepReport != null) jepReport.setText(PText + Msg);
            if (jepReport != null) jepReport.repaint();
            return false;
        }
        if (jepReport != null) jepReport.repaint();
        return true;
    }

    /**
     * The parameter name goes into the query unencoded; the reply is returned as one joined
     * string.
     */
    public String getParam(String param) throws MalformedURLException, IOException {
        return getData("getpar.ssi?pararg="+param);
    }

    /**
     * Passes when the reply starts with Expect, so a reply of "1.25" matches an Expect of "1.2".
     * Network errors propagate to Execute. On failure the section stays visible with the expected
     * value and FailMsg in red.
     */
    private boolean CheckPar(String Par, String Expect, String FailMsg) throws MalformedURLException, IOException {

        StyledDocument  HeadDoc = null;
        int HeadEnd = 0;

        if (jepReport != null) HeadDoc=jepReport.getStyledDocument();
        if (jepReport != null) HeadEnd=HeadDoc.getEndPosition().getOffset();
        Print("\nCheck parameter " + Par, Color.black);
        String Reply = getParam(Par);
        Print("\nValue: " + Reply, Color.black);

        if (Reply.startsWith(Expect)) {
                Print("\nOK", Color.black);
                if (jepReport != null) Replace(HeadEnd-1,HeadDoc.getEndPosition().getOffset()-HeadEnd, "", Color.BLACK);
                if (jepReport != null) jepReport.repaint();
                return true;
            } else {
                Print("\nERROR! Expected: " + Expect, Color.red);
                Print("\n" + FailMsg, Color.red);
                return false;
            }
    }

    /**
     * Compares the strings case-insensitively and lexicographically, so a reply of "10" counts as
     * less than "9". Both branches erase the section and return true; only the less-than branch
     * sets GotoLine. A non-numeric LineNumber throws, and Execute reports it.
     */
    private boolean IfParLessSkipToLine(String Par, String Compare, String LineNumber) throws MalformedURLException, IOException {

        StyledDocument  HeadDoc = null;
        int HeadEnd = 0;

        if (jepReport != null) HeadDoc=jepReport.getStyledDocument();
        if (jepReport != null) HeadEnd=HeadDoc.getEndPosition().getOffset();
        Print("\nCheck parameter " + Par, Color.black);
        String Reply = getParam(Par);
        Print("\nValue: " + Reply, Color.black);

        if (Reply.compareToIgnoreCase(Compare) < 0) {
            Print("\nOK", Color.black);
            if (jepReport != null) Replace(HeadEnd-1,HeadDoc.getEndPosition().getOffset()-HeadEnd, "", Color.BLACK);
            if (jepReport != null) jepReport.repaint();
            GotoLine=Integer.parseInt(LineNumber);
            return true;
        } else {
            Print("\nOK", Color.black);
            if (jepReport != null) Replace(HeadEnd-1,HeadDoc.getEndPosition().getOffset()-HeadEnd, "", Color.BLACK);
            if (jepReport != null) jepReport.repaint();
            return true;
        }
    }

    /**
     * Same flow, but compares numerically: "10" is not less than "9" here. A reply or Compare that
     * is not a number throws NumberFormatException to Execute.
     */
    private boolean IfParFloatLessSkipToLine(String Par, String Compare, String LineNumber) throws MalformedURLException, IOException {

        StyledDocument  HeadDoc = null;
        int HeadEnd = 0;

        if (jepReport != null) HeadDoc=jepReport.getStyledDocument();
        if (jepReport != null) HeadEnd=HeadDoc.getEndPosition().getOffset();
        Print("\nCheck parameter " + Par, Color.black);
        String Reply = getParam(Par);
        Print("\nValue: " + Reply, Color.black);

        if (Float.parseFloat(Reply) < Float.parseFloat(Compare)) {
            Print("\nOK", Color.black);
            if (jepReport != null) Replace(HeadEnd-1,HeadDoc.getEndPosition().getOffset()-HeadEnd, "", Color.BLACK);
            if (jepReport != null) jepReport.repaint();
            GotoLine=Integer.parseInt(LineNumber);
            return true;
        } else {
            Print("\nOK", Color.black);
            if (jepReport != null) Replace(HeadEnd-1,HeadDoc.getEndPosition().getOffset()-HeadEnd, "", Color.BLACK);
            if (jepReport != null) jepReport.repaint();
            return true;
        }
    }

    /**
     * Numeric comparison as in IfParFloatLessSkipToLine; a true result starts a label search, and
     * Execute then skips forward to the line ":" plus Label.
     */
    private boolean IfParFloatLessSkipToLabel(String Par, String Compare, String Label) throws MalformedURLException, IOException {

        StyledDocument  HeadDoc = null;
        int HeadEnd = 0;

        if (jepReport != null) HeadDoc=jepReport.getStyledDocument();
        if (jepReport != null) HeadEnd=HeadDoc.getEndPosition().getOffset();
        Print("\nCheck parameter " + Par, Color.black);
        String Reply = getParam(Par);
        Print("\nValue: " + Reply, Color.black);

        if (Float.parseFloat(Reply) < Float.parseFloat(Compare)) {
            Print("\nOK", Color.black);
            if (jepReport != null) Replace(HeadEnd-1,HeadDoc.getEndPosition().getOffset()-HeadEnd, "", Color.BLACK);
            if (jepReport != null) jepReport.repaint();
            GotoLabel=Label;
            return true;
        } else {
            Print("\nOK", Color.black);
            if (jepReport != null) Replace(HeadEnd-1,HeadDoc.getEndPosition().getOffset()-HeadEnd, "", Color.BLACK);
            if (jepReport != null) jepReport.repaint();
            return true;
        }
    }

    /**
     * String comparison as in IfParLessSkipToLine; a true result sets GotoLabel instead of a line
     * index.
     */
    private boolean IfParLessSkipToLabel(String Par, String Compare, String Label) throws MalformedURLException, IOException {

        StyledDocument  HeadDoc = null;
        int HeadEnd = 0;

        if (jepReport != null) HeadDoc=jepReport.getStyledDocument();
        if (jepReport != null) HeadEnd=HeadDoc.getEndPosition().getOffset();
        Print("\nCheck parameter " + Par, Color.black);
        String Reply = getParam(Par);
        Print("\nValue: " + Reply, Color.black);

        if (Reply.compareToIgnoreCase(Compare) < 0) {
            Print("\nOK", Color.black);
            if (jepReport != null) Replace(HeadEnd-1,HeadDoc.getEndPosition().getOffset()-HeadEnd, "", Color.BLACK);
            if (jepReport != null) jepReport.repaint();
            GotoLabel=Label;
            return true;
        } else {
            Print("\nOK", Color.black);
            if (jepReport != null) Replace(HeadEnd-1,HeadDoc.getEndPosition().getOffset()-HeadEnd, "", Color.BLACK);
            if (jepReport != null) jepReport.repaint();
            return true;
        }
    }



    /**
     * Prints the message in black; the return value is always false, and Execute does not use it.
     */
    private boolean ErrMessage(String Message) {
        Print("\n" + Message, Color.black);
        return false;
    }

    /**
     * Requests index.htm about once per second until the host answers or Timeout seconds pass.
     * HttpURLConnection throws FileNotFoundException for a 404, which still proves the server is
     * up. Any other failure prints a dot and retries. If an attempt fails after the deadline, its
     * exception type picks the message; otherwise the loop ends with the generic message. A 401
     * counts as an IOException and is retried until the timeout.
     */
    private boolean PingWait(int Timeout) {
        long StartTime = System.currentTimeMillis();

        while ((System.currentTimeMillis()-StartTime) <= (1000*Timeout)) {
            try {
                getData("index.htm");
                return true;
            } catch (FileNotFoundException fe) {
                // The document is missing, but the server answered, so the connection is up
                return true;
            } catch (MalformedURLException mfe) {
                if ((System.currentTimeMillis()-StartTime) > (1000*Timeout)) {
                    ErrMessage("\nYou probably entered the wrong IP number!\n\n");
                    Print(mfe.getLocalizedMessage(), Color.red);
                    if (ResultC != null) ResultC.Abort();
                    return false;
                }
            } catch (IOException ie) {
                if ((System.currentTimeMillis()-StartTime) > (1000*Timeout)) {
                    ErrMessage("\nA connection could not be established!\n\n");
                    Print(ie.getLocalizedMessage(), Color.red);
                    if (ResultC != null) ResultC.Abort();
                    return false;
                }
            } catch (Exception e) {
                if ((System.currentTimeMillis()-StartTime) > (1000*Timeout)) {
                    ErrMessage("\nThe update has failed!\n\n");
                    Print(e.getLocalizedMessage(), Color.red);
                    if (ResultC != null) ResultC.Abort();
                    return false;
                }
            }

            Print(".", Color.black);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {}
        }

        ErrMessage("\nA connection could not be established within resonable time!\n\n");
        if (ResultC != null) ResultC.Abort();
        return false;
    }

    /**
     * Succeeds only if a connection and login to the host both work; the session is closed at
     * once. Any exception prints its message and calls Abort.
     */
    private boolean TestFTP() {
        try {
            FtpClient f = new FtpClient(host);
            f.login(user, pass);
            f.closeServer();
            return true;
        } catch (Exception e) {
            ErrMessage("\nThe connection is not open for FTP!\n\n");
            Print(e.getLocalizedMessage(), Color.red);
            if (ResultC != null) ResultC.Abort();
            return false;
        }
    }
}
