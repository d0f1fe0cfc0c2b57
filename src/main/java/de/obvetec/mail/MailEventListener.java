/*
 * Callbacks reporting that a Mail was sent or failed with an exception.
 */
package de.obvetec.mail;

import javax.mail.MessagingException;

public interface MailEventListener {

	void mailSentSuccess(Mail mail);

	void mailSentError(Mail mail, MessagingException exception);

}
