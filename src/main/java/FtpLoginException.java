/**
 The FTP username or password  was not valid

 This is thrown when a login is denied to a user of a ftp server
 probably because of the user name or password that were specified
 when the connection attempt was made were not correct.
**/

class FtpLoginException extends FtpProtocolException {

    /**
     * Keeps the server's refusal text as the message, so a denied login can be told apart from
     * other protocol errors.
     */
    FtpLoginException(String response)
    {
        super(response);
    }
}
