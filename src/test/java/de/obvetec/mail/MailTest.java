/*
 * Sends mails through MailDispatcher to a local GreenMail SMTP server and checks what arrives: To,
 * Cc and Bcc recipients, reply-to, subject, text and attachment. Covered are direct sends,
 * waiting, time-limited and asynchronous sends, errors reported to listeners, and a new connect
 * after a refused one. It also checks how MailProperties builds host sessions for a named
 * configuration. The server runs for the whole class, and mailboxes are emptied before each test.
 */
package de.obvetec.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class MailTest {

	private static GreenMail greenMail;

	@BeforeClass
	public static void start() {
		// Listens for SMTP on port 25 with no specific bind address.
		greenMail = new GreenMail(new ServerSetup(25, null, ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
	}

	@AfterClass
	public static void stop() {
		// The dispatcher is shut down before the server stops.
		MailDispatcher.shutdown();
		greenMail.stop();
	}

	@Before
	public void clear() throws Exception {
		// Each test starts with empty mailboxes because assertReceived counts every received
		// message.
		greenMail.purgeEmailFromAllMailboxes();
	}

	/**
	 * Each mail built here has one address per field plus one text attachment, so a successful
	 * send gives three deliveries: To, Cc and Bcc.
	 */
	private static Mail mail(String subject) throws MessagingException {
		Mail mail = new Mail();
		mail.setFromAddress("sender@localhost");
		mail.setToAddresses("to@localhost");
		mail.setCcAddresses("cc@localhost");
		mail.setBccAddresses("bcc@localhost");
		mail.setReplyToAddresses("reply@localhost");
		mail.setSubject(subject);
		mail.setMsgText("Hello");
		// getDataSource builds a new data source on every call.
		mail.addAttachment(new Mail.Attachment() {
			public String getFilename() {
				return "note.txt";
			}

			public DataSource getDataSource() {
				return new ByteArrayDataSource("note".getBytes(), "text/plain");
			}
		});
		return mail;
	}

	/**
	 * Checks that all three recipients got the mail with its text, attachment and reply-to address.
	 */
	private static void assertReceived(String subject) throws Exception {
		// Waits up to 5000 ms for three messages, one per recipient.
		assertTrue(greenMail.waitForIncomingEmail(5000, 3));
		assertEquals(3, greenMail.getReceivedMessages().length);
		// The Bcc address is not in the headers checked below, so its delivery is confirmed
		// through its own inbox.
		GreenMailUser bcc = greenMail.getUserManager().getUserByEmail("bcc@localhost");
		assertEquals(1, greenMail.getManagers().getImapHostManager().getInbox(bcc).getMessageCount());
		MimeMessage message = greenMail.getReceivedMessages()[0];
		assertEquals("[reply@localhost]", Arrays.toString(message.getReplyTo()));
		assertEquals(subject, message.getSubject());
		assertEquals("[to@localhost]", Arrays.toString(message.getRecipients(MimeMessage.RecipientType.TO)));
		assertEquals("[cc@localhost]", Arrays.toString(message.getRecipients(MimeMessage.RecipientType.CC)));
		// The text is the first body part and the attachment the second.
		Multipart parts = (Multipart) message.getContent();
		assertEquals("Hello", parts.getBodyPart(0).getContent());
		assertEquals("note.txt", parts.getBodyPart(1).getFileName());
	}

	@Test
	public void sendsDirectly() throws Exception {
		// assertReceived waits for delivery, so this passes whether the mail went out within the
		// call or shortly after.
		MailDispatcher.getInstance().sendMail(mail("direct"));
		assertReceived("direct");
	}

	@Test
	public void sendsThroughTheSendThreads() throws Exception {
		MailDispatcher dispatcher = MailDispatcher.getInstance();
		// With true the assertions run right after the call. With false, below, a listener latch
		// signals when the mail went out.
		dispatcher.sendMail(mail("synchronous"), true);
		assertReceived("synchronous");

		greenMail.purgeEmailFromAllMailboxes();
		// With a timeout in milliseconds, sendMail returns whether the mail was sent within it.
		assertTrue(dispatcher.sendMail(mail("in time"), 5000));
		assertReceived("in time");

		greenMail.purgeEmailFromAllMailboxes();
		final CountDownLatch sent = new CountDownLatch(1);
		Mail mail = mail("asynchronous");
		mail.addEventListener(new MailEventListenerAdapter() {
			public void mailSentSuccess(Mail mail) {
				sent.countDown();
			}
		});
		// With false the call returns at once, so the test waits on the latch that mailSentSuccess
		// counts down.
		dispatcher.sendMail(mail, false);
		assertTrue(sent.await(5, TimeUnit.SECONDS));
		assertReceived("asynchronous");
	}

	@Test
	public void aMailWithoutRecipientFails() throws Exception {
		// A one-element array lets the anonymous listener store the exception.
		final MessagingException[] heard = new MessagingException[1];
		Mail mail = new Mail();
		mail.setSubject("nobody");
		mail.setMsgText("Hello");
		mail.addEventListener(new MailEventListenerAdapter() {
			public void mailSentError(Mail mail, MessagingException exception) {
				heard[0] = exception;
			}
		});
		try {
			// The mail has no address. The exception thrown to the caller must be the same object
			// passed to mailSentError.
			MailDispatcher.getInstance().sendMail(mail, true);
			fail("sent without recipient");
		} catch (MessagingException expected) {
			assertSame(expected, heard[0]);
		}
	}

	@Test
	public void aFailedConnectIsReportedAndTheNextMailConnectsAnew() throws Exception {
		// Stopping the server makes the connect fail. It is restarted in finally so later sends
		// find a server.
		greenMail.stop();
		try {
			MailDispatcher.getInstance().sendMail(mail("unreached"), true);
			fail("sent while no server listened");
		} catch (MessagingException expected) {
			// the connection was refused
		} finally {
			greenMail.start();
		}
		// The next mail arrives, so a fresh connection was made after the failure.
		MailDispatcher.getInstance().sendMail(mail("again"), true);
		assertReceived("again");
	}

	@Test
	public void hostGroupsAndAuthentication() throws Exception {
		// The test expects this configuration to give three hosts: the first without auth, the
		// second with auth and a POP host, and the third with auth and a login.
		MailProperties properties = MailProperties.getProperties("other");
		assertEquals(3, properties.getHostCount());
		assertEquals(3, properties.getThreadCount());

		Session base = properties.getHostSession(0);
		assertEquals("base.localhost", base.getProperty("mail.smtp.host"));
		assertNull(base.getProperty("mail.smtp.auth"));

		Session afterPop = properties.getHostSession(1);
		assertEquals("second.localhost", afterPop.getProperty("mail.smtp.host"));
		assertEquals("true", afterPop.getProperty("mail.smtp.auth"));
		assertEquals("pop.localhost", afterPop.getProperty("mail.pop3.host"));

		Session login = properties.getHostSession(2);
		assertEquals("true", login.getProperty("mail.smtp.auth"));
		assertNull(login.getProperty("mail.pop3.host"));
		// Asks the session's authenticator, which must return the configured user name and
		// password.
		PasswordAuthentication credentials = login.requestPasswordAuthentication(InetAddress.getLoopbackAddress(), 25, "smtp", null, null);
		assertEquals("third-user", credentials.getUserName());
		assertEquals("secret", credentials.getPassword());
	}
}
