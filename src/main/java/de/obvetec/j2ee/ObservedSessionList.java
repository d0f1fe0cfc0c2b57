/*
 * Keeps a per-session-id mirror of session attributes and a per-session-id list of destroy
 * callbacks, both held by one shared singleton. SessionAttributeObserver feeds addEntry and
 * removeEntry from container events, and other code can also write, read, append to or query the
 * mirror by HttpSession or by id. SessionObserver calls sessionDestroyed, which drops the mirror
 * and then runs that session's callbacks. Both outer maps are synchronized maps. Compound steps
 * and iteration lock the outer map first and an inner map second, and callbacks run only after
 * their list has been taken out of the map.
 */
package de.obvetec.j2ee;

import de.obvetec.j2ee.SessionObserver.Callback;
import de.obvetec.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;

public class ObservedSessionList {
	private static final ErrorLogger logger = ErrorLogger.getLogger(ObservedSessionList.class);
	/**
	 * Context attribute under which getInstance(ServletContext) publishes the singleton.
	 */
	private static final String CONTEXT_ATTR_NAME = "de.obvetec.j2ee.observedSessions";
	public static final ObservedSessionList instance = new ObservedSessionList();
	/**
	 * Session id to that session's attribute map; each inner map is synchronized and is created on
	 * the first write for that id.
	 */
	private final Map<String, Map<String, Object>> virtualSessions = Collections.synchronizedMap(new HashMap<String, Map<String, Object>>());
	/**
	 * Session id to its callbacks; the whole list is taken out when the session is destroyed.
	 */
	private final Map<String, List<Callback>> sessionCallbacks = Collections.synchronizedMap(new HashMap<String, List<Callback>>());

	public static final String SESSION_ADMIN_NOTIFY = "_admin_notification";
	
	private ObservedSessionList() {
	}
	
	public static ObservedSessionList getInstance() {
		return instance;
	}
	
	/**
	 * Returns whatever the context already holds under CONTEXT_ATTR_NAME, or else stores the
	 * static singleton and returns it, so concurrent first calls all store the same object.
	 */
	public static ObservedSessionList getInstance(ServletContext context) {
		ObservedSessionList currentSessions = (ObservedSessionList) context.getAttribute(CONTEXT_ATTR_NAME);
		if(currentSessions==null) {
			currentSessions = getInstance();
			context.setAttribute(CONTEXT_ATTR_NAME, currentSessions);
		}
		return currentSessions;
	}
	
	/**package-internal**/
	void addEntry(HttpSessionBindingEvent event) {
		HttpSession session = event.getSession();
		String name = event.getName();
		Object value = event.getValue();
		// When the event carries no value, the value currently bound in the session is mirrored
		// instead.
		if(value==null) value = session.getAttribute(name);
		setAttribute(session, name, value);
	}
	
	/**package-internal**/
	void removeEntry(HttpSessionBindingEvent event) {
		HttpSession session = event.getSession();
		String name = event.getName();
		synchronized (virtualSessions) {
			Map element = virtualSessions.get(session.getId());
			if(element!=null) {
				element.remove(name);
				// An emptied map is dropped, so the session no longer counts in
				// getVirtualSessionCount or in the all-session queries.
				if(element.size()==0) virtualSessions.remove(session.getId());
			}
		}
	}
	public void setAttribute(HttpSession session, String name,Object value) {
		setAttribute(session.getId(), name, value);
	}

	public void setAttribute(String sessionId, String name,Object value) {
		// Locking the outer map makes get-or-create atomic, so two first writes for one id cannot
		// each install a separate map and lose an entry.
		synchronized (virtualSessions) {
			Map<String,Object> element = virtualSessions.get(sessionId);
			if(element==null) {
				element =Collections.synchronizedMap(new HashMap<String,Object>());
				virtualSessions.put(sessionId, element);
			}
			element.put(name,value);
		}
	}

	/**
	 * Returns null for a missing session map or key; an ObservedSessionAttribute wrapper is
	 * unwrapped to its getValue().
	 */
	private static Object getValueSafe(Map<String, Object> attributeMap, String key) {
		if(attributeMap==null) return null;
		Object sessionAttribute = attributeMap.get(key);
		if(sessionAttribute instanceof ObservedSessionAttribute) {
			return ((ObservedSessionAttribute)sessionAttribute).getValue();
		}
		return sessionAttribute;
	}

	/**
	 * Counts as present only when the stored object is non-null and, for an
	 * ObservedSessionAttribute, its wrapped value is non-null as well.
	 */
	private static boolean hasValue(Map<String, Object> attributeMap, String key) {
		if(attributeMap==null) return false;
		Object sessionAttribute = attributeMap.get(key);
		if(sessionAttribute==null) return false;
		if(sessionAttribute instanceof ObservedSessionAttribute) {
			return ((ObservedSessionAttribute)sessionAttribute).getValue()!=null;
		}
		return true;
	}

	public Object getAttribute(HttpSession session, String attrName) {
		return getAttribute(session.getId(),attrName);
	}

	/**
	 * Returns the stored object as it is, wrapper included; getAttributeValue gives the unwrapped
	 * value.
	 */
	public Object getAttribute(String sessionId, String attrName) {
		Map<String,Object> attributes = virtualSessions.get(sessionId);
		if(attributes==null) return null;
		return attributes.get(attrName);
	}

	public Object getAttributeValue(HttpSession session, String attrName) {
		return getAttributeValue(session.getId(),attrName);
	}
	public Object getAttributeValue(String sessionId, String attrName) {
		return getValueSafe(virtualSessions.get(sessionId), attrName);
	}

	public void removeAttribute(HttpSession session, String attrName) {
		removeAttribute(session.getId(),attrName);
	}
	
	/**
	 * Unlike removeEntry, this leaves an emptied map in place, so the session id still counts in
	 * getVirtualSessionCount.
	 */
	public void removeAttribute(String sessionId, String attrName) {
		Map attributes = virtualSessions.get(sessionId);
		if(attributes!=null) attributes.remove(attrName);
	}
	
	public void removeSession(String sessionId) {
		virtualSessions.remove(sessionId);
	}
	
	/**package internal**/
	void sessionDestroyed(String sessionId) {
		// The mirror is dropped before any callback runs, so a callback that reads this session id
		// gets null.
		removeSession(sessionId);
		List<Callback> callbackList;
		synchronized (sessionCallbacks) {
			// Taking the list out under the lock hands it to only one destroy call for an id; the
			// callbacks then run outside the lock.
			callbackList = sessionCallbacks.remove(sessionId);
		}
		if(callbackList!=null) {
			for(Callback callback : callbackList) {
				try {
					callback.sessionDestroyed();
				} catch (Throwable t) {
					logger.error("error while calling callback method", t);
				}
			}
		}
	}
	
	public void appendAttributeToAllSessions(String key, Object value) {
		// A synchronized map's views must be walked while holding its lock; each inner map's lock
		// is taken inside this one.
		synchronized (virtualSessions) {
			Collection<Map<String, Object>> allSessions = virtualSessions.values();
			for (Map<String, Object> sessionAttributes : allSessions) {
				appendAttribute(sessionAttributes, key, value);
			}
		}
	}
	
	public void appendAttribute(String sessionId, String key, Object value) {
		Map<String, Object> sessionAttributes = virtualSessions.get(sessionId);
		appendAttribute(sessionAttributes, key, value);
	}
	
	/**
	 * Example: an absent key gives [value], a plain "a" becomes ["a", value], and an existing List
	 * gets value appended in place. A null map is ignored, so appending to an unknown session id
	 * does nothing.
	 */
	private void appendAttribute(Map<String, Object> sessionAttributes, String key, Object value) {
		if(sessionAttributes!=null) {
			// The synchronized map's own lock keeps the lookup, the replacement and the add together.
			synchronized (sessionAttributes) {
				Object attribute = sessionAttributes.get(key);
				if(attribute==null) {
					attribute = new ArrayList<Object>();
					sessionAttributes.put(key, attribute);
				}
				if(!(attribute instanceof List)) {
					List<Object> newAttribute = new ArrayList<Object>();
					newAttribute.add(attribute);
					sessionAttributes.put(key, newAttribute);
					attribute = newAttribute;
				}
				((List)attribute).add(value);
			}
		}
	}
	
	public List<Object> getFromAllSessions(String key) {
		synchronized (virtualSessions) {
			Collection<Map<String, Object>> sessionMaps = virtualSessions.values();
			// Null values and wrappers holding null are skipped, so the list can be shorter than
			// the number of sessions.
			List<Object> result = new ArrayList<Object>(sessionMaps.size());
			for (Map<String, Object> sessionMap : sessionMaps) {
				Object value = getValueSafe(sessionMap, key);
				if(value!=null) result.add(value);
			}
			return result;
		}
	}
	
	public int countFromAllSessions(String key) {
		synchronized (virtualSessions) {
			int count = 0;
			Collection<Map<String, Object>> sessionMaps = virtualSessions.values();
			for (Map<String, Object> sessionMap : sessionMaps) {
				if(hasValue(sessionMap, key)) count++;
			}
			return count;
		}
	}
	
	/**
	 * @return Map with session-id as key and the attribute as value
	 */
	public Map<String, Object> getAllSessionsWithAttribute(String key) {
		synchronized (virtualSessions) {
			Set<Map.Entry<String, Map<String, Object>>> sessions = virtualSessions.entrySet();
			Map<String, Object> result = new HashMap<String, Object>(sessions.size());
			for(Map.Entry<String, Map<String, Object>> session : sessions) {
				Object value = getValueSafe(session.getValue(), key);
				if(value!=null) result.put(session.getKey(), value);
			}
			return result;
		}
	}
	
	public void addCallback(HttpSession session, Callback callback) {
		addCallback(session.getId(), callback);
	}

	public void addCallback(String sessionId, Callback callback) {
		// Stamps the id on the callback so removeCallback can later find its list without being
		// given the session.
		callback.setSessionId(sessionId);
		List<Callback> callbackList;
		synchronized (sessionCallbacks) {
			callbackList = sessionCallbacks.get(sessionId);
			if(callbackList==null) {
				callbackList = new ArrayList<Callback>(2);
				sessionCallbacks.put(sessionId, callbackList);
			}
		}
		// The add locks only the list, after the map lock has been released.
		synchronized (callbackList) {
			callbackList.add(callback);
		}
	}

	public void removeCallback(Callback callback) {
		if(callback==null) return;
		String sessionId = callback.getSessionId();
		List<Callback> callbackList;
		synchronized (sessionCallbacks) {
			callbackList = sessionCallbacks.get(sessionId);
			// A callback whose session has no list, for example one that was already destroyed, is
			// ignored.
			if(callbackList==null) return;
		}
		synchronized (callbackList) {
			callbackList.remove(callback);
		}
	}
	
	/**
	 * Counts session ids that hold a map, including maps emptied by removeAttribute.
	 */
	public int getVirtualSessionCount() {
		return virtualSessions.size();
	}
	
	public int getCallbackSessionCount() {
		return sessionCallbacks.size();
	}
}
