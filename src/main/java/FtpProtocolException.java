import java.io.IOException;

/**
 Base of ftp protocol exception classes.

 The <code> FtpProtocolException</code> and its subclasses are used in the
 FTP client protocol handler to indicate different types of error that can
 occur during the connection.

*/

class FtpProtocolException extends IOException {
    
    /**
     * Extends IOException, so any handler that already catches IOException also catches these
     * protocol failures and their subclasses.
     */
    FtpProtocolException(String response)
    {
        super(response);
    }
}
