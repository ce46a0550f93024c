// Stand-in for the commercial SSH library's exception type (not served by any registry):
// an SSH channel (session, exec, sftp) that could not be opened, raised by fw.ssh.SSHConnectionProvider.
package com.maverick.ssh;

public class ChannelOpenException extends Exception {

    public ChannelOpenException(String message, Throwable cause) {
        super(message, cause);
    }
}
