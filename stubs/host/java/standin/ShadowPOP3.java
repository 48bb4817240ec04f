/*
 * Stand-in for the POP3 part of the reader SDK's native library 3mcogentlite, which can't be had:
 * under Robolectric this shadow supplies POP3's native receive through Jakarta Mail (Angus Mail). It
 * takes the next waiting message off the server and builds POP3.Message and its Attachments through
 * their private constructors, as the native layer does; null when no message is waiting.
 */
package standin;

import com.quaranix.cogent.androidsdk.email.POP3;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(POP3.class)
public class ShadowPOP3 {

	@Implementation
	protected static POP3.Message receive(String server, String user, String password, int port, int timeout)
			throws Exception {
		Properties props = new Properties();
		props.put("mail.pop3.connectiontimeout", String.valueOf(timeout));
		props.put("mail.pop3.timeout", String.valueOf(timeout));
		Store store = Session.getInstance(props).getStore("pop3");
		store.connect(server, port, user, password);
		try {
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_WRITE);
			try {
				if (inbox.getMessageCount() == 0) {
					return null;
				}
				Message m = inbox.getMessage(1);
				StringBuilder text = new StringBuilder();
				List<Part> attachments = new ArrayList<Part>();
				collect(m, text, attachments);
				POP3.Message body = newInstance(POP3.Message.class, new Class<?>[] {String.class}, text.toString());
				for (Part part : attachments) {
					newInstance(POP3.Message.Attachment.class,
							new Class<?>[] {POP3.Message.class, String.class, String.class, String.class, byte[].class},
							body, part.getContentType().split(";")[0].trim(), part.getFileName(), part.getFileName(),
							part.getInputStream().readAllBytes());
				}
				m.setFlag(jakarta.mail.Flags.Flag.DELETED, true);
				return newInstance(POP3.Message.class, new Class<?>[] {String.class, String.class, POP3.Message.class},
						m.getFrom()[0].toString(), m.getSubject(), body);
			} finally {
				inbox.close(true);
			}
		} finally {
			store.close();
		}
	}

	/** Text parts go into the text; a part with a file name is an attachment. */
	private static void collect(Part part, StringBuilder text, List<Part> attachments) throws Exception {
		if (part.getFileName() != null) {
			attachments.add(part);
		} else if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				collect(multipart.getBodyPart(i), text, attachments);
			}
		} else if (part.isMimeType("text/*")) {
			text.append(part.getContent().toString());
		}
	}

	private static <T> T newInstance(Class<T> type, Class<?>[] parameters, Object... args) throws Exception {
		Constructor<T> c = type.getDeclaredConstructor(parameters);
		c.setAccessible(true);
		return c.newInstance(args);
	}
}
