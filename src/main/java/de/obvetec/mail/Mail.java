/*
 * Holds the addresses, subject, text and attachments of one mail and turns them into a JavaMail
 * message in createMessage. It also carries the send outcome back to a waiting caller.
 * MailDispatcher queues a Mail and marks a synchronously queued one through notifyAfterSent when
 * it is taken. It waits on the mail's monitor and afterwards reads isFinished and getMsgException.
 * mailFinished sets sent and wakes the waiter, and errorWhileSending records a failure to be
 * rethrown.
 */
package de.obvetec.mail;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Mail {

	private boolean sent = false, doNotify = false;
	private InternetAddress fromAddress, toAddresses[], ccAddresses[], bccAddresses[], replyToAddresses[];
	private String subject, msgText;
	private final List<Attachment> attachments = new ArrayList<Attachment>();
	private final List<MailEventListener> eventListeners = new ArrayList<MailEventListener>(1);

	/**
	 * Failure recorded by errorWhileSending; MailDispatcher rethrows it to a synchronous caller.
	 */
	private MessagingException msgException = null;

	/**
	 * creates a copy of the given mail
	 */
	public static Mail getMail(Mail src) {
		// The copy shares the address arrays and attachment objects with src, though its
		// attachment list is a new list. Listeners, the sent flag and any recorded exception are
		// not copied.
		Mail mail = new Mail();
		mail.fromAddress = src.fromAddress;
		mail.subject = src.subject;
		mail.toAddresses = src.toAddresses;
		mail.ccAddresses = src.ccAddresses;
		mail.bccAddresses = src.bccAddresses;
		mail.replyToAddresses = src.replyToAddresses;
		mail.msgText = src.msgText;
		mail.attachments.addAll(src.attachments);
		return mail;
	}

	protected boolean isFinished() {
		return sent;
	}

	protected void notifyAfterSent() {
		this.doNotify = true;
	}

	/**
	 * sent is set before the notify, so a waiter that wakes sees the mail as finished. notify must
	 * run while holding the monitor, and it wakes only one thread waiting on this mail.
	 */
	protected void mailFinished() {
		this.sent = true;
		if(this.doNotify) {
			synchronized (this) {
				this.notify();
			}
		}
	}

	protected void errorWhileSending(MessagingException me) {
		msgException = me;
	}

	protected MessagingException getMsgException() {
		return msgException;
	}

	public void setFromAddress(String fromAddress) throws AddressException {
		this.fromAddress = new InternetAddress(fromAddress);
	}

	public void setFromAddress(InternetAddress fromAddress) {
		this.fromAddress = fromAddress;
	}

	public void setToAddresses(String toAddresses) throws AddressException {
		this.toAddresses = InternetAddress.parse(toAddresses);
	}

	public void setToAddresses(InternetAddress... toAddresses) {
		this.toAddresses = toAddresses;
	}

	public void setCcAddresses(String ccAddresses) throws AddressException {
		this.ccAddresses = InternetAddress.parse(ccAddresses);
	}

	public void setCcAddresses(InternetAddress... ccAddresses) {
		this.ccAddresses = ccAddresses;
	}

	public void setBccAddresses(String bccAddresses) throws AddressException {
		this.bccAddresses = InternetAddress.parse(bccAddresses);
	}

	public void setBccAddresses(InternetAddress... bccAddresses) {
		this.bccAddresses = bccAddresses;
	}

	public void setReplyToAddresses(String replyToAddresses) throws AddressException {
		this.replyToAddresses = InternetAddress.parse(replyToAddresses);
	}

	public void setReplyToAddresses(InternetAddress... replyToAddresses) {
		this.replyToAddresses = replyToAddresses;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setMsgText(String msgText) {
		this.msgText = msgText;
	}

	public void addAttachment(Attachment attachment) {
		attachments.add(attachment);
	}

	protected String getSubject() {
		return subject;
	}

	protected String getText() {
		return msgText;
	}

	/**
	 * To recipients are always added, while From, Cc, Bcc and Reply-To are set only when non-null.
	 */
	protected Message createMessage(Session session) throws MessagingException {
		Message msg = new MimeMessage(session);
		// fromAddress
		if (fromAddress != null) {
			msg.setFrom(fromAddress);
		}

		// toAddresses
		msg.addRecipients(Message.RecipientType.TO, toAddresses);

		// ccAddresses
		if (ccAddresses != null) {
			msg.setRecipients(Message.RecipientType.CC, ccAddresses);
		}

		// bccAddresses
		if (bccAddresses != null) {
			msg.setRecipients(Message.RecipientType.BCC, bccAddresses);
		}

		// replyToAddresses
		if (replyToAddresses != null) {
			msg.setReplyTo(replyToAddresses);
		}

		// subject
		msg.setSubject(getSubject());

		// messageText with or without attachments...
		if(attachments.size()>0) {
			MimeBodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setText(getText());

			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(messageBodyPart);

			// attachments
			for(Attachment attachment : attachments) {
				messageBodyPart = new MimeBodyPart();
				DataSource source = attachment.getDataSource();
				messageBodyPart.setDataHandler(new DataHandler(source));
				messageBodyPart.setFileName(attachment.getFilename());

				multipart.addBodyPart(messageBodyPart);
			}

			msg.setContent(multipart);
		} else {
			msg.setText(getText());
		}
		// saveChanges updates the message headers so they match the content set above.
		msg.saveChanges();
		return msg;
	}

	@Override
	public String toString() {
		// Every address is followed by ", ", so two recipients print as [a, b, ]; for a failure
		// only the exception message is shown.
		StringBuilder sb = new StringBuilder("fromAddress=");
		sb.append(fromAddress).append(", toAddresses=[");
		if (toAddresses != null) {
			for (InternetAddress address : toAddresses) {
				sb.append(address).append(", ");
			}
		}
		sb.append("], ccAddresses=[");
		if (ccAddresses != null) {
			for (InternetAddress address : ccAddresses) {
				sb.append(address).append(", ");
			}
		}
		sb.append("], bccAddresses=[");
		if (bccAddresses != null) {
			for (InternetAddress address : bccAddresses) {
				sb.append(address).append(", ");
			}
		}
		sb.append("], replyTo=[");
		if (replyToAddresses != null) {
			for (InternetAddress address : replyToAddresses) {
				sb.append(address).append(", ");
			}
		}
		sb.append("], subject=").append(subject).append(", msgText=").append(msgText).append(", finished=")
				.append(sent).append(", msgException=")
				.append(msgException != null ? msgException.getMessage() : "null");
		return sb.toString();
	}

	public void addEventListener(MailEventListener listener) {
		eventListeners.add(listener);
	}

	/**
	 * Returns the live list, so changes by the caller affect this mail's listeners.
	 */
	public List<MailEventListener> getEventListeners() {
		return eventListeners;
	}

	/**
	 * Supplies the file name and data source for one attachment part built in createMessage.
	 */
	public static interface Attachment {
		String getFilename();
		DataSource getDataSource();
	}

}
