/*
 * Runs callbacks when a servlet request ends. The listener marks itself registered on the first
 * initialized request, and addDestroyCallback refuses callbacks until then. Accepted callbacks are
 * filed in a private singleton map keyed by the request object. When the container destroys that
 * request, its list is taken out of the map and each callback runs once.
 */
package de.obvetec.j2ee;

import de.obvetec.util.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

public class RequestObserver implements ServletRequestListener {
	private static final ErrorLogger logger = ErrorLogger.getLogger(RequestObserver.class);
	
	private static boolean isRegistered = false;
	
	@Override
	public void requestInitialized(ServletRequestEvent servletRequestEvent) {
		// The flag turns true only once a request has passed through this listener; until then
		// addDestroyCallback throws.
		isRegistered = true;
	}
	
	@Override
	public void requestDestroyed(ServletRequestEvent servletRequestEvent) {
		ServletRequest request = servletRequestEvent.getServletRequest();
		ObservedRequestsList.getInstance().requestDestroyed(request);
	}

	public static void addDestroyCallback(ServletRequest request, Callback callback) {
		if(!isRegistered) {
			throw new UnsupportedOperationException("RequestObserver ist not registerd as Listener in web.xml");
		}
		ObservedRequestsList.getInstance().addCallback(request,callback);
	}
	

	public static interface Callback {
		public abstract void execute();
	}

	
	private static class ObservedRequestsList {
		private static final ObservedRequestsList instance = new ObservedRequestsList();
		/**
		 * Keyed by the request object through its equals and hashCode; an entry stays until
		 * requestDestroyed is called for that request.
		 */
		private final Map<ServletRequest, List<Callback>> requestCallbacks = new HashMap<ServletRequest, List<Callback>>();

		static ObservedRequestsList getInstance() {
			return instance;
		}
		
		void addCallback(ServletRequest request, Callback callback) {
			List<Callback> callbackList; 
			synchronized (requestCallbacks) {
				callbackList = requestCallbacks.get(request);
				if(callbackList==null) {
					callbackList = new ArrayList<Callback>(2);
					requestCallbacks.put(request, callbackList);
				}
			}
			synchronized (callbackList) {
				callbackList.add(callback);
			}
		}
		
		void requestDestroyed(ServletRequest request) {
			List<Callback> callbackList;
			synchronized (requestCallbacks) {
				// Removing under the lock and iterating afterwards keeps the callbacks out of the
				// lock; a failing callback is logged and the rest still run.
				callbackList = requestCallbacks.remove(request);
			}
			if(callbackList!=null) {
				for(Callback callback : callbackList) {
					try {
						callback.execute();
					} catch (Throwable t) {
						logger.error("error while calling callback method", t);
					}
				}
			}
		}
	}
}
