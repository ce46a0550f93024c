/*
 * Builds an SMTP session from the stored mail settings and sends one plain-text UTF-8 message per
 * call. It refuses to send unless MailHandler reports both a server and a recipient.
 */
package com.calvodex.ads.fw.mail;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;

/**
 * Sends the product's notification mails through the SMTP server of the mail settings.
 */
public class MailAction {

    private static final Logger LOGGER = Logger.getLogger(MailAction.class.getName());

    /**
     * Sends SUBJECT and MESSAGE to TO_ADDRESS (a comma-separated list), which defaults to the
     * notification address of the settings.
     */
    public static void sendMail(JSONObject mailProps) throws Exception {
        JSONObject settings = MailHandler.getMailSettings();
        // This check comes before the getString calls on SERVER_NAME and TO_ADDRESS, which would
        // throw if either column were absent.
        if (!MailHandler.isMailConfigured()) {
            throw new IllegalStateException("Mail server is not configured");
        }
        Properties properties = new Properties();
        properties.put("mail.smtp.host", settings.getString("SERVER_NAME"));
        // A missing or non-numeric PORT falls back to 25.
        properties.put("mail.smtp.port", String.valueOf(settings.optInt("PORT", 25)));
        properties.put("mail.smtp.starttls.enable", "true");
        Session session = Session.getInstance(properties);
        MimeMessage message = new MimeMessage(session);
        String from = settings.optString("FROM_ADDRESS");
        // An empty FROM_ADDRESS leaves the From header to JavaMail's defaults.
        if (!from.isEmpty()) {
            message.setFrom(new InternetAddress(from));
        }
        // A TO_ADDRESS in mailProps overrides the settings. InternetAddress.parse splits the
        // comma-separated list and throws on a malformed address.
        message.setRecipients(Message.RecipientType.TO,
                InternetAddress.parse(mailProps.optString("TO_ADDRESS", settings.getString("TO_ADDRESS"))));
        message.setSubject(mailProps.optString("SUBJECT"), "UTF-8");
        message.setText(mailProps.optString("MESSAGE"), "UTF-8");
        // Transport.send connects, sends and closes, and throws on failure, so the log line runs
        // only after a successful send.
        Transport.send(message);
        LOGGER.log(Level.INFO, "Mail \"{0}\" sent", mailProps.optString("SUBJECT"));
    }
}
