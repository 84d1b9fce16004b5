/**
 *  This exception is thrown when some problem occurs during a connection attempt
 * to the ftp server.
*/

class FtpConnectException extends FtpProtocolException {
    
    /**
     * Carries the server's reply text as the exception message, so callers can show what the
     * server said when the connection attempt failed.
     */
    FtpConnectException(String response)
    {
        super(response);
    }
}
