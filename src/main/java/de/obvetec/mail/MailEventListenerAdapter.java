package de.obvetec.mail;

import javax.mail.MessagingException;

/**
 * Adapter class for implementations of MailEventListener.
 */
public abstract class MailEventListenerAdapter implements MailEventListener {

	/**
	 * The empty bodies let subclasses override only the callback they need.
	 */
	public void mailSentError(Mail mail, MessagingException exception) {
	}

	public void mailSentSuccess(Mail mail) {
	}
}
