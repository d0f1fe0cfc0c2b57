package de.obvetec.util;

/**
 * Waits waitMillis, then calls doExecute, again and again until interrupted. An exception from
 * doExecute is logged and the loop goes on.
 */
public abstract class InterruptableWaitLoopThread extends Thread {

	private static final ErrorLogger logger = ErrorLogger.getLogger(InterruptableWaitLoopThread.class);

	private final long waitMillis;

	public InterruptableWaitLoopThread(long waitMillis, String name) {
		super(name);
		this.waitMillis = waitMillis;
	}

	protected abstract void doExecute();

	@Override
	public void run() {
		while (!isInterrupted()) {
			try {
				Thread.sleep(waitMillis);
			} catch (InterruptedException e) {
				return;
			}
			try {
				doExecute();
			} catch (RuntimeException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
}
