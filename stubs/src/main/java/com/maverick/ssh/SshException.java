// Stand-in for the commercial SSH library's exception type (not served by any registry):
// a failure of an SSH connection or command, raised by fw.ssh.SSHConnectionProvider.
package com.maverick.ssh;

public class SshException extends Exception {

    public SshException(String message, Throwable cause) {
        super(message, cause);
    }
}
