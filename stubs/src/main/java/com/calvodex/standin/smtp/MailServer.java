// Stand-in for the outside mail (SMTP) server that the mail settings (ADSMailSettings SERVER_NAME,
// PORT) name: it takes the mails the product sends on this machine and keeps each, as it came, in
// a file <folder>/<n>.eml. The SMTP side is subethasmtp's.
//   java com.calvodex.standin.smtp.MailServer <port> <folder>
package com.calvodex.standin.smtp;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

public class MailServer {

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: MailServer <port> <folder>");
            System.exit(2);
        }
        SMTPServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Mail server on 127.0.0.1:" + server.getPortAllocated() + ", mails in " + args[1]);
    }

    /** Starts the server on the loopback address (port 0: a free one, see getPortAllocated). */
    public static SMTPServer start(int port, Path folder) throws IOException {
        Files.createDirectories(folder);
        AtomicInteger count = new AtomicInteger();
        SMTPServer server = SMTPServer.port(port).bindAddress(InetAddress.getLoopbackAddress()).simpleMessageListener(new SimpleMessageListener() {
            @Override
            public boolean accept(String from, String recipient) {
                return true;
            }

            @Override
            public void deliver(String from, String recipient, InputStream data) throws IOException {
                Files.copy(data, folder.resolve(System.currentTimeMillis() + "-" + count.incrementAndGet() + ".eml"));
            }
        }).build();
        server.start();
        return server;
    }
}
