package de.obvetec.mail;

import de.obvetec.util.ErrorLogger;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;

/**
 * 
 * Thread which sends generated mail
 * 
 */
public class SendThread extends Thread {

	// logger
	private final static ErrorLogger logger = ErrorLogger.getLogger(SendThread.class);

	private final Session mainSession;

	/**
	 * A negative value selects the main host session; zero or more selects a backup host session
	 * by that index.
	 */
	private int usedBackUpHost = -1;

	private Transport transport = null;

	private MailProperties mailProperties;

	private final MailDispatcher mailDispatcher;


	/**
	 *
	 * Constructor
	 *
	 * @param hostIndex
	 * @param mailProps
	 * @param dispatcher
	 */
	protected SendThread(int hostIndex, MailProperties mailProps, MailDispatcher dispatcher) {
		mainSession = mailProps.getHostSession(hostIndex);
		mailProperties = mailProps;
		mailDispatcher = dispatcher;
	}


	private Session getCurrentSession() {
		if (usedBackUpHost < 0) {
			return mainSession;
		}
		return mailProperties.getBackupHostSession(usedBackUpHost);
	}


	/**
	 * Opens the connection lazily and caches it. A failed connect is logged and thrown, and
	 * nothing is cached, so the next call connects anew.
	 */
	private Transport getTransport() throws MessagingException {
		if (transport == null) {
			transport = getCurrentSession().getTransport("smtp");
			try {
				transport.connect();
			}
			catch (MessagingException e) {
				logger.error(e.getMessage(), e);
				transport = null;
				throw e;
			}
		}
		return transport;
	}


	private void closeTransport() {
		if (transport == null) {
			return;
		}

		try {
			transport.close();
		}
		catch (MessagingException e) {
			logger.error(e.getMessage(), e);
		}
		finally {
			transport = null;
		}
	}


	@Override
	public void run() {
		while (true) {
			try {
				Mail mail;
				// wait() must hold the dispatcher's monitor. Closing the transport first means no
				// connection is held open while the thread is idle.
				synchronized (mailDispatcher) {
					mail = mailDispatcher.getNextMail();
					if (mail == null) {
						logger.debug("waiting for new mails");
						closeTransport();
						mailDispatcher.wait();
						// Goes back to the top so the queue is checked again after every wake-up,
						// including spurious ones.
						continue;
					}
				}

				try {
					Message msg = mail.createMessage(getCurrentSession());
					// The transport fails with a NullPointerException on a mail without recipients;
					// Transport.send, which sendMail(Mail) uses, reports it as here.
					if (msg.getAllRecipients() == null) {
						throw new SendFailedException("No recipient addresses");
					}

					try {
						getTransport().sendMessage(msg, msg.getAllRecipients());
					}
					catch (MessagingException me) {
						// A SendFailedException is passed on without a retry. Any other
						// MessagingException gets exactly one retry on a fresh connection.
						if (me instanceof SendFailedException) {
							throw me;
						}
						logger.error("error while sending mail - trying again", me);
						// Dropping the cached transport makes the next getTransport open a new
						// connection.
						closeTransport();
						getTransport().sendMessage(msg, msg.getAllRecipients());
					}

					// Succeeded
					for (MailEventListener listener : mail.getEventListeners()) {
						listener.mailSentSuccess(mail);
					}
				}
				catch (MessagingException me) {
					logger.error("error while sending mail", me);
					mail.errorWhileSending(me);
					closeTransport();
					// Error
					for (MailEventListener listener : mail.getEventListeners()) {
						listener.mailSentError(mail, me);
					}
				}
				finally {
					// Runs after success, after a send error, and also when a listener throws.
					mail.mailFinished();
				}
			}
			catch (InterruptedException ie) {
				try {
					logger.info("SendThread interrupted");
				}
				catch (Exception ignore) {
					// logging failures are ignored while stopping
				}
				// An interrupt is the only way this loop ends.
				return;
			}
			catch (Throwable t) {
				// Any other failure is logged and the loop goes on, so one bad mail does not stop
				// the thread.
				logger.error(t.getMessage(), t);
			}
		}
	}

}
