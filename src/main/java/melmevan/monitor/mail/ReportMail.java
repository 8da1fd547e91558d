/*
 * Loads the SMTP properties from a session file into a Jakarta Mail session, then builds each
 * report mail as a multipart message. The subject is repeated as the text body, the listed files
 * are attached, and in-memory buffers are attached under their names. Each message is written to
 * mailFile before it is sent, so the file exists even when sending fails. setSessionMail must run
 * first, because sendMail uses the session and properties it loads.
 */
package melmevan.monitor.mail;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import melmevan.exception.ExceptionMelmevan;
import melmevan.service.IReport;
import melmevan.util.ByteArray;
import melmevan.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

/**
 * Mail reporting over SMTP. The session file holds the Jakarta Mail properties (mail.smtp.host,
 * mail.smtp.port, ...), the sender mail.from and, when the server wants them, mail.smtp.user and
 * mail.smtp.password.
 */
public class ReportMail implements IReport {
	private Properties props = new Properties();
	private Session session;

	@Override
	public void setSessionMail(String sessionName, String balDir) throws ExceptionMelmevan {
		// props is reset before loading, so a failed load leaves empty properties while session
		// keeps its previous value.
		props = new Properties();
		try (InputStream in = new FileInputStream(new File(balDir, sessionName))) {
			props.load(in);
		} catch (IOException e) {
			throw new ExceptionMelmevan("Session mail " + sessionName + " : " + e, e, 0);
		}
		session = Session.getInstance(props);
	}

	@Override
	public String getFrom() {
		return props.getProperty("mail.from");
	}

	@Override
	public void sendMail(String mailFile, String subject, String to, String cc, List<String> files,
			List<ByteArray> buffers, List<String> bufferNames) throws ExceptionMelmevan {
		try {
			MimeMessage m = new MimeMessage(session);
			m.setFrom(new InternetAddress(getFrom()));
			m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			if (!StringUtils.isEmpty(cc))
				m.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
			m.setSubject(subject, "UTF-8");
			MimeMultipart mp = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(subject, "UTF-8");
			mp.addBodyPart(text);
			for (String f : files) {
				MimeBodyPart part = new MimeBodyPart();
				part.attachFile(f);
				mp.addBodyPart(part);
			}
			// buffers and bufferNames are paired by index, so bufferNames needs at least as many
			// entries as buffers.
			for (int i = 0; i < buffers.size(); i++) {
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new ByteArrayDataSource(buffers.get(i).getBytes(), "application/octet-stream")));
				part.setFileName(bufferNames.get(i));
				mp.addBodyPart(part);
			}
			m.setContent(mp);
			m.saveChanges();
			try (OutputStream out = new FileOutputStream(mailFile)) {
				m.writeTo(out);
			}
			// Without mail.smtp.user the mail is sent without authentication; with it,
			// mail.smtp.password is passed, and it is null when absent.
			String user = props.getProperty("mail.smtp.user");
			if (user == null)
				Transport.send(m);
			else
				Transport.send(m, user, props.getProperty("mail.smtp.password"));
		} catch (MessagingException | IOException e) {
			// Address, MIME, file and transport failures all become one ExceptionMelmevan that
			// keeps the cause.
			throw new ExceptionMelmevan("Envoi du mail " + mailFile + " : " + e, e, 0);
		}
	}
}
