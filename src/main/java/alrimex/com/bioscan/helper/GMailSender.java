package alrimex.com.bioscan.helper;

import android.os.Environment;

import java.io.File;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a report by SMTP from the app's mail account, with a report file of the app's folder
 * attached. Settings (Java system properties): bioscan.mail.host and bioscan.mail.port (defaults:
 * the provider's, smtp.gmail.com 587 with STARTTLS) and bioscan.mail.password, the account's
 * password, which the code never holds.
 */
public class GMailSender {
    /** the folder of R.string.folderName on external storage, where the reports are written */
    static final String FOLDER = "BioScan";

    private final String user;
    private final Session session;

    public GMailSender(String user) {
        this.user = user;
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", System.getProperty("bioscan.mail.host", "smtp.gmail.com"));
        props.setProperty("mail.smtp.port", System.getProperty("bioscan.mail.port", "587"));
        props.setProperty("mail.smtp.auth", "true");
        props.setProperty("mail.smtp.starttls.enable", "true");
        props.setProperty("mail.smtp.connectiontimeout", "15000");
        props.setProperty("mail.smtp.timeout", "15000");
        final String password = System.getProperty("bioscan.mail.password", "");
        session = Session.getInstance(props, new javax.mail.Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(GMailSender.this.user, password);
            }
        });
    }

    /**
     * @param sender     the name the mail is sent under, from the account's address
     * @param recipients one address, or several separated by commas
     * @param fileName   the report file in the app's folder to attach
     */
    public synchronized void sendMail(String subject, String body, String sender, String recipients, String fileName) throws Exception {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(user, sender));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        message.setSubject(subject);

        MimeBodyPart text = new MimeBodyPart();
        text.setText(body);
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.attachFile(new File(Environment.getExternalStorageDirectory() + File.separator + FOLDER, fileName));
        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(text);
        multipart.addBodyPart(attachment);
        message.setContent(multipart);

        Transport.send(message);
    }
}
