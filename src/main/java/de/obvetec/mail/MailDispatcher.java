package de.obvetec.mail;

import de.obvetec.util.ErrorLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

/**
 * Queues mails for send threads, with one thread pool per property group. Synchronous mails are
 * always taken before asynchronous ones.
 */
public class MailDispatcher {

	private static final ErrorLogger logger = ErrorLogger.getLogger(MailDispatcher.class);
	private static MailDispatcher instance;
	private static final Map<String, MailDispatcher> name2instance = new Hashtable<String, MailDispatcher>(1);
	private static final Set<SendThread> allSendThreads = Collections.synchronizedSet(new HashSet<SendThread>());

	/**
	 * Not registered in name2instance, so getInstance("mail") creates a second dispatcher with its
	 * own threads for the same group.
	 */
	public static synchronized MailDispatcher getInstance() {
		if (instance == null) {
			instance = new MailDispatcher("mail");
		}
		return instance;
	}

	/**
	 * The second lookup under the lock keeps two concurrent callers from creating two dispatchers
	 * for one name.
	 */
	public static MailDispatcher getInstance(String name) {
		MailDispatcher dispatcher = name2instance.get(name);
		if (dispatcher == null) {
			synchronized (name2instance) {
				dispatcher = name2instance.get(name);
				if (dispatcher == null) {
					dispatcher = new MailDispatcher(name);
					name2instance.put(name, dispatcher);
				}
			}
		}
		return dispatcher;
	}

	private final LinkedList<Mail> syncQueue, asyncQueue;
	private final MailProperties mailProperties;
	private final Session mainSession;

	/**
	 * Starts threadCount threads per configured host, named group-host-thread, e.g. "mail-0-2" for
	 * the third thread of host 0.
	 */
	private MailDispatcher(String propertyGroup) {
		mailProperties = MailProperties.getProperties(propertyGroup);
		mainSession = mailProperties.getHostSession(0);
		syncQueue = new LinkedList<Mail>();
		asyncQueue = new LinkedList<Mail>();
		int hostCount = mailProperties.getHostCount(), threadCount = mailProperties.getThreadCount();
		for (int hostIndex = 0; hostIndex < hostCount; hostIndex++) {
			for (int threads = 0; threads < threadCount; threads++) {
				SendThread sendThread = new SendThread(hostIndex, mailProperties, this);
				sendThread.setName(propertyGroup + '-' + hostIndex + '-' + threads);
				sendThread.start();
				allSendThreads.add(sendThread);
			}
		}
	}

	public MailProperties getMailProperties() {
		return mailProperties;
	}

	/**
	 * Interrupts the send threads of every dispatcher. Queued mail is left in the queues.
	 */
	public static void shutdown() {
		synchronized (allSendThreads) {
			for (SendThread sendThread : allSendThreads) {
				sendThread.interrupt();
			}
		}
	}

	/**
	 * sends the given mail synchronously using the first defined host
	 */
	public void sendMail(Mail mail) throws MessagingException {
		// Sends on the calling thread through host 0's session, bypassing the queues and send
		// threads.
		Message msg = mail.createMessage(mainSession);
		Transport.send(msg);
	}

	/**
	 * The mail is put in a queue. A send thread is used to send the mail.
	 *
	 * @param mail The mail to send
	 * @param synchronous switch for synchronous or asynchronous sending
	 */
	public void sendMail(Mail mail, boolean synchronous) throws MessagingException {
		synchronized (this) {
			if (synchronous) {
				syncQueue.add(mail);
			} else {
				asyncQueue.add(mail);
			}
			// Wakes one send thread waiting on this dispatcher.
			this.notify();
		}
		if (synchronous) {
			synchronized (mail) {
				// Checking isFinished while holding the mail's monitor avoids waiting forever on a
				// send that completed before wait.
				if (!mail.isFinished()) {
					try {
						// An interrupt ends the wait early. The mail may then still be unsent, and
						// no exception is thrown; the thread keeps its interrupt status.
						mail.wait();
					} catch (InterruptedException e) {
						logger.error(e.getMessage(), e);
						Thread.currentThread().interrupt();
					}
				}
			}
			if (mail.getMsgException() != null) {
				throw mail.getMsgException();
			}
		}
	}

	/**
	 * The mail is put in a queue. A send thread is used to send the mail.
	 */
	public boolean sendMail(Mail mail, int millis) throws MessagingException {
		synchronized (this) {
			syncQueue.add(mail);
			this.notify();
		}
		synchronized (mail) {
			if (!mail.isFinished()) {
				try {
					// Waits at most millis; 0 waits without limit. The return value tells whether
					// the send finished in time.
					mail.wait(millis);
				} catch (InterruptedException e) {
					logger.error(e.getMessage(), e);
					Thread.currentThread().interrupt();
				}
			}
		}

		if (mail.getMsgException() != null) {
			throw mail.getMsgException();
		}
		return mail.isFinished();
	}

	/**
	 * A synchronous mail is flagged here so that finishing it wakes its caller. Returns null when
	 * both queues are empty.
	 */
	synchronized Mail getNextMail() {
		Mail mail = null;
		if (syncQueue.size() > 0) {
			mail = syncQueue.removeFirst();
		}
		if (mail == null) {
			if (asyncQueue.size() > 0) {
				mail = asyncQueue.removeFirst();
			}
		} else {
			mail.notifyAfterSent();
		}
		return mail;
	}

}
