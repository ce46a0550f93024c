package com.calvodex.ads.fw.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.SshException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One password-authenticated SSH session to a remote host: runs commands and copies local files
 * and folders to it over SFTP.
 */
public class SSHConnectionProvider {

    private static final Logger LOGGER = Logger.getLogger(SSHConnectionProvider.class.getName());
    private static final int TIMEOUT = 30000;

    private final String host;
    private final String userName;
    private final String password;
    private final int port;
    private Session session;

    public SSHConnectionProvider(String host, String userName, String password, int port) {
        this.host = host;
        this.userName = userName;
        this.password = password;
        this.port = port;
    }

    /**
     * A refused connection is thrown as ConnectException, any other failure (a wrong password
     * gives "Auth fail", a host key other than the one recorded "HostKey has been changed") as
     * SshException.
     */
    public void connect() throws ConnectException, SshException {
        try {
            JSch jsch = new JSch();
            // The nodes are added by the administrator by host name; their keys are not known ahead.
            // A node's key is recorded in conf/known_hosts at the first connection, and later
            // connections refuse any other.
            File knownHosts = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "known_hosts");
            knownHosts.createNewFile();
            jsch.setKnownHosts(knownHosts.getPath());
            session = jsch.getSession(userName, host, port);
            session.setPassword(password);
            session.setConfig("StrictHostKeyChecking", jsch.getHostKeyRepository().getHostKey(port == 22 ? host : "[" + host + "]:" + port, null).length == 0 ? "no" : "yes");
            session.connect(TIMEOUT);
        } catch (JSchException | IOException e) {
            if (e.getCause() instanceof ConnectException) {
                throw (ConnectException) e.getCause();
            }
            throw new SshException(e.getMessage(), e);
        }
    }

    public void disconnect() {
        if (session != null) {
            session.disconnect();
        }
    }

    public SSHCommandOutput executeCommand(String command) throws SshException, ChannelOpenException {
        ChannelExec channel = (ChannelExec) openChannel("exec");
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ByteArrayOutputStream error = new ByteArrayOutputStream();
            channel.setCommand(command);
            channel.setOutputStream(output);
            channel.setErrStream(error);
            channel.connect(TIMEOUT);
            while (!channel.isClosed()) {
                Thread.sleep(100);
            }
            SSHCommandOutput result = new SSHCommandOutput(output.toString(StandardCharsets.UTF_8.name()),
                    error.toString(StandardCharsets.UTF_8.name()), channel.getExitStatus());
            LOGGER.log(Level.FINE, "Executed {0} on {1}: {2}", new Object[]{command, host, result});
            return result;
        } catch (Exception e) {
            throw new SshException("Unable to execute the command on " + host + ": " + e.getMessage(), e);
        } finally {
            channel.disconnect();
        }
    }

    /**
     * Sets execute permission on the given remote files; true when chmod succeeds for all.
     */
    public boolean setCHMOD(String[] files) throws SshException, ChannelOpenException {
        StringBuilder command = new StringBuilder("chmod 755");
        for (String file : files) {
            command.append(" '").append(file.replace("'", "'\"'\"'")).append("'");
        }
        return executeCommand(command.toString()).getExecutionStatusCode() == 0;
    }

    public boolean copyToRemoteHost(String source, String destination) throws SshException, ChannelOpenException {
        return copyToRemoteHost(source, destination, new String[0]);
    }

    /**
     * Copies a local file or folder the way scp -r does: into the destination when that is an
     * existing folder, else as the destination. Entries named as one of the exclusions, or ending
     * with one that starts with a dot (".bat"), are left out.
     */
    public boolean copyToRemoteHost(String source, String destination, String[] exclusions)
            throws SshException, ChannelOpenException {
        ChannelSftp sftp = (ChannelSftp) openChannel("sftp");
        try {
            sftp.connect(TIMEOUT);
            File file = new File(source);
            String target = isDirectory(sftp, destination) ? destination + "/" + file.getName() : destination;
            copy(sftp, file, target, Arrays.asList(exclusions));
            return true;
        } catch (SftpException | JSchException e) {
            throw new SshException(String.valueOf(e.getMessage()), e);
        } finally {
            sftp.disconnect();
        }
    }

    private void copy(ChannelSftp sftp, File file, String target, List<String> exclusions) throws SftpException {
        if (file.isDirectory()) {
            if (!isDirectory(sftp, target)) {
                sftp.mkdir(target);
            }
            File[] children = file.listFiles();
            for (File child : children == null ? new File[0] : children) {
                if (!isExcluded(child.getName(), exclusions)) {
                    copy(sftp, child, target + "/" + child.getName(), exclusions);
                }
            }
        } else {
            sftp.put(file.getAbsolutePath(), target);
            if (file.canExecute()) {
                sftp.chmod(0755, target);
            }
        }
    }

    private static boolean isExcluded(String name, List<String> exclusions) {
        for (String exclusion : exclusions) {
            if (name.equals(exclusion) || (exclusion.startsWith(".") && name.endsWith(exclusion))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDirectory(ChannelSftp sftp, String path) {
        try {
            SftpATTRS attributes = sftp.stat(path);
            return attributes.isDir();
        } catch (SftpException e) {
            return false;
        }
    }

    private com.jcraft.jsch.Channel openChannel(String type) throws SshException, ChannelOpenException {
        if (session == null || !session.isConnected()) {
            throw new SshException("Not connected to " + host, null);
        }
        try {
            return session.openChannel(type);
        } catch (JSchException e) {
            throw new ChannelOpenException("Unable to open the " + type + " channel on " + host, e);
        }
    }

    /**
     * What a remote command printed on its output and error streams, and its exit status.
     */
    public static class SSHCommandOutput {

        private final String output;
        private final String errorMessage;
        private final int executionStatusCode;

        SSHCommandOutput(String output, String errorMessage, int executionStatusCode) {
            this.output = output;
            this.errorMessage = errorMessage;
            this.executionStatusCode = executionStatusCode;
        }

        public String getOutput() {
            return output;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public int getExecutionStatusCode() {
            return executionStatusCode;
        }

        @Override
        public String toString() {
            return "exit status " + executionStatusCode + ", output: " + output + ", error: " + errorMessage;
        }
    }
}
