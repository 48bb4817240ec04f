/*
 * Stand-in for the SMTP part of the reader SDK's native library 3mcogentlite, which can't be had:
 * under Robolectric this shadow supplies SMTP's native Send, handing the mail on to Jakarta Mail
 * (Angus Mail).
 */
package standin;

import com.quaranix.cogent.androidsdk.email.SMTP;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SMTP.class)
public class ShadowSMTP {

	@Implementation
	protected static void Send(String server, String user, String password, int port, int timeout, String from,
			String to, String subject, String text, String attName, byte[] attData) throws Exception {
		boolean auth = user != null && user.length() > 0;
		Properties props = new Properties();
		props.put("mail.smtp.host", server);
		props.put("mail.smtp.port", String.valueOf(port));
		props.put("mail.smtp.auth", String.valueOf(auth));
		props.put("mail.smtp.connectiontimeout", String.valueOf(timeout));
		props.put("mail.smtp.timeout", String.valueOf(timeout));

		MimeMessage message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject(subject);
		if (attName == null) {
			message.setText(text);
		} else {
			MimeBodyPart body = new MimeBodyPart();
			body.setText(text);
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(attData, "application/octet-stream")));
			attachment.setFileName(attName);
			message.setContent(new MimeMultipart(body, attachment));
		}
		if (auth) {
			Transport.send(message, user, password);
		} else {
			Transport.send(message);
		}
	}
}
