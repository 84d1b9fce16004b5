import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

/**
 * This is the front end class of the executable for the autoUpgrade package <br>
 * It presents a Java GUI interface that is pre-filled from the Java Properties file <code>autoupgrade.properties</code>
 * and accepts the following fields:
 * <ul>
 * <li>(LABEL_IP_Address/TEXTBOX_IP_Address ) the IP address of the Velociti to upgrade.
 * <li>(LABEL_User) the user name to use to access the Velociti, please ensure
 * that this is user can access firmware commands
 * <li>(LABEL_Password) the password to use to access the Velociti.
 * <li> (BUTTON_Start_Upgrade) the button that starts the upgrade.
 * </ul>
 * <br>
 * When clicking the Start Upgrade button the BundleMachine is called with references to the various text elements on the
 * form so it can display information in parallel.<br> 
 */
public class autoupgrade extends javax.swing.JFrame {
    
    private JLabel passwordLabel;
    private JLabel userLabel;
    private JPasswordField jpfPass;
    private JTextField jtfHost;
    private JTextField jtfUser;
    private JLabel hostLabel;
    private JEditorPane jepAni;
    private JEditorPane jepHelp;
    private JScrollPane jspHelp;
    private JTextPane jtpReport;
    private JButton jbStart;
    
    /**
     * Shows a status page in the small pane beside the start button and enables the button only
     * while no upgrade is running.
     */
    private class AniCommand extends ResultCommand
    {
        public AniCommand()
        {
            super();
        }
        
        /**
         * Disables the start button before loading the page, so a second click cannot start a
         * second upgrade thread while the first still runs.
         */
        public void Run()
        {          
            try {
                URL url = null;
                jbStart.setEnabled(false);
                try
                {
                    // Built from the working directory, so Run.html must sit next to where the
                    // program is started, not next to the class files.
                    url = new URL("file:///" + System.getProperty("user.dir") + System.getProperty("file.separator") + "Run.html");
                }
                catch( final Exception e )
                {
                    // url is still null whenever this catch runs, so this line throws
                    // NullPointerException instead of logging.
                    System.err.println( "Failed to open " + url.toString() );
                    url = null;      /* Signal an error */
                }
                
                if( url != null )
                {
                    // Will only set if we have a valid URL successfully open above
                    jepAni.setEditable( false );          /* Make read only     */
                    jepAni.setPage( url );                /* Navigate to editor */
                }
                else
                {
                    System.out.println("url is null");
                }                
            } catch (MalformedURLException e) {
                System.out.println("Malformed URL: " + e);
            } catch (IOException e) {
                System.out.println("IOException: " + e);
            }

        }
        
        /**
         * Re-enables the start button and shows Done.html; the constructor also calls this once,
         * so the idle state looks the same as after an upgrade.
         */
        public void Done()
        {          
            try {
                URL url = null;
                jbStart.setEnabled(true);
                try
                {
                    url = new URL("file:///" + System.getProperty("user.dir") + System.getProperty("file.separator") + "Done.html");
                }
                catch( final Exception e )
                {
                    System.err.println( "Failed to open " + url.toString() );
                    url = null;      /* Signal an error */
                }
                
                if( url != null )
                {
                    // Will only set if we have a valid URL successfully open above
                    jepAni.setEditable( false );          /* Make read only     */
                    jepAni.setPage( url );                /* Navigate to editor */
                }
                else
                {
                    System.out.println("url is null");
                }                
            } catch (MalformedURLException e) {
                System.out.println("Malformed URL: " + e);
            } catch (IOException e) {
                System.out.println("IOException: " + e);
            }

        }

        /**
         * Same as Done but shows Abort.html, so the user can tell a failed run from a completed
         * one.
         */
        public void Abort()
        {                     
            try {
                URL url = null;
                try
                {
                    jbStart.setEnabled(true);
                    url = new URL("file:///" + System.getProperty("user.dir") + System.getProperty("file.separator") + "Abort.html");
                }
                catch( final Exception e )
                {
                    System.err.println( "Failed to open " + url.toString() );
                    url = null;      /* Signal an error */
                }
                
                if( url != null )
                {
                    // Will only set if we have a valid URL successfully open above
                    jepAni.setEditable( false );          /* Make read only     */
                    jepAni.setPage( url );                /* Navigate to editor */
                }
                else
                {
                    System.out.println("url is null");
                }                
            } catch (MalformedURLException e) {
                System.out.println("Malformed URL: " + e);
            } catch (IOException e) {
                System.out.println("IOException: " + e);
            }                     
        }        
    }
    
    /** Creates new form autoupgrade */
    public autoupgrade() {
        try {
            // Any failure here is ignored, so on a platform without this look and feel the default
            // one stays in effect.
            javax.swing.UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch(Exception e){}
        
        initComponents();
        Properties PROP= new Properties();
        try {
            // A missing properties file only prints a stack trace; every field below then falls
            // back to its built-in default.
            PROP.load(new FileInputStream("autoupgrade.properties"));
        } catch (IOException ex) {
            ex.printStackTrace();
        }  
        
        hostLabel.setText(PROP.getProperty("LABEL_IP_Address", "IP Address"));
        jtfHost.setText(PROP.getProperty("TEXTBOX_IP_Address", "10.0.48.94"));
        
        userLabel.setText(PROP.getProperty("LABEL_User", "User"));    
        jtfUser.setText(PROP.getProperty("TEXTBOX_User", "config"));
        
        passwordLabel.setText(PROP.getProperty("LABEL_Password", "Password"));
        // The password default is empty, so unless the properties file sets TEXTBOX_Password the
        // user must type it before starting.
        jpfPass.setText(PROP.getProperty("TEXTBOX_Password", ""));
        
        jbStart.setText(PROP.getProperty("BUTTON_Start_Upgrade", "Start Upgrade"));

        // pack() sizes the frame to its preferred size; setSize right after overrides that with a
        // fixed 650 by 560.
        pack();
        this.setSize( 650, 560 );        

        URL url = null;

        try {
            try
            {
                url = new URL("file:///" + System.getProperty("user.dir") + System.getProperty("file.separator") + "index.html");
                
            }
            catch( final Exception e )
            {
                System.err.println( "Failed to open " + url.toString() );
                url = null;      /* Signal an error */
            }
           
            if( url != null )
            {
                // Will only set if we have a valid URL successfully open above
                jepHelp.setEditable( false );            /* Make read only     */
                jepHelp.setPage( url );                  /* Navigate to editor */
            }
            else
            {
              System.out.println("url is null");
            }
        } catch (MalformedURLException e) {
            System.out.println("Malformed URL: " + e);
        } catch (IOException e) {
            System.out.println("IOException: " + e);
        }
         AniCommand AC = new AniCommand();
         // Puts the status pane and start button into their idle state at startup.
         AC.Done();

    }
    private void initComponents() {
        jtfHost = new javax.swing.JTextField();
        hostLabel = new javax.swing.JLabel();
        userLabel = new javax.swing.JLabel();
        jtfUser = new javax.swing.JTextField();
        jpfPass = new javax.swing.JPasswordField();
        passwordLabel = new javax.swing.JLabel();
        jbStart = new javax.swing.JButton();
        jtpReport = new javax.swing.JTextPane();
        jspHelp = new javax.swing.JScrollPane();
        jepHelp = new javax.swing.JEditorPane();
        jepAni = new javax.swing.JEditorPane();

        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        // This minimum size is larger than the 650 by 560 set in the constructor, so the minimum
        // is what takes effect.
        setMinimumSize(new Dimension(740, 765));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
        });

        // With no layout manager, every component needs the explicit setBounds call that follows
        // it or it will not show.
        getContentPane().setLayout(null);

        jtfHost.setText("10.0.48.94");
        getContentPane().add(jtfHost);
        jtfHost.setBounds(10, 30, 150, 20);

        hostLabel.setText("IP Adress");
        getContentPane().add(hostLabel);
        hostLabel.setBounds(10, 10, 150, 14);

        userLabel.setText("User");
        getContentPane().add(userLabel);
        userLabel.setBounds(10, 60, 70, 14);

        jtfUser.setText("config");
        getContentPane().add(jtfUser);
        jtfUser.setBounds(10, 80, 70, 20);

        getContentPane().add(jpfPass);
        jpfPass.setBounds(90, 80, 70, 20);

        passwordLabel.setText("Password");
        getContentPane().add(passwordLabel);
        passwordLabel.setBounds(90, 60, 70, 14);

        jbStart.setText("Start Upgrade");
        jbStart.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbStartActionPerformed(evt);
            }
        });

        getContentPane().add(jbStart);
        jbStart.setBounds(180, 80, 160, 23);

        jtpReport.setEditable(false);
        getContentPane().add(jtpReport);
        jtpReport.setBounds(430, 10, 290, 710);

        jspHelp.setViewportView(jepHelp);

        getContentPane().add(jspHelp);
        jspHelp.setBounds(10, 120, 410, 600);

        jepAni.setBackground(new java.awt.Color(212, 208, 200));
        getContentPane().add(jepAni);
        jepAni.setBounds(180, 10, 160, 60);

        pack();
    }

    private void jbStartActionPerformed(java.awt.event.ActionEvent evt) {
        BundleMachine BM = new BundleMachine(jtpReport);
        
        AniCommand AC = new AniCommand();
        // The machine reports completion or abort through this callback, which switches the status
        // page and re-enables the button.
        BM.ResultC = AC;
        AC.Run();
        
        File file = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "upgrade.bundle");
        String C = "";
        
        try {
            BM.SourcePath = file.getParent() + System.getProperty("file.separator");
            BufferedInputStream bufIn = new BufferedInputStream(new FileInputStream(file.toString()));
            int i;
            while ((i = bufIn.read()) != -1) 
            {
                   // Each byte becomes one char, so the bundle file is read as single-byte text;
                   // multi-byte characters will not survive.
                   C = C + ((char) i);
            }
            bufIn.close();
        }
        catch( IOException E )
        {
            // On a read failure C stays empty, and the machine still starts with a single empty
            // command.
            System.out.println("FTP E: " + E.toString());
        } 
        
        BM.setHost(jtfHost.getText(), jtfUser.getText(), String.valueOf(jpfPass.getPassword()));
        BM.setBundleCommands(C.split("\r?\n"));
        // The upgrade runs on its own thread so the window keeps repainting and can show progress
        // in jtpReport.
        Thread BMThread = new Thread(BM);
        BMThread.start();
    }

    private void exitForm(java.awt.event.WindowEvent evt) {
        // Closing the window ends the whole JVM, including any upgrade thread still running.
        System.exit(0);
    }
    
    public static void main(String Args[]) {
        new autoupgrade().setVisible(true);
    }
    
}
