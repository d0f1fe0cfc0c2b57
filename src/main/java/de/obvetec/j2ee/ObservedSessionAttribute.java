package de.obvetec.j2ee;

import java.io.Serializable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Die Klasse ObservedSessionAttribute kann innerhalb der Session verwendet
 * werden um Objekte zu sperren. Das Sperren erfolgt durch Erstellen
 * einer session-attribut und setzen des Attribut-Namens in der Klasse 
 * ObservedSessionList, bei der sich das ObservedSessionAttribute automatisch 
 * registriert. 
 */
public class ObservedSessionAttribute implements Serializable, HttpSessionBindingListener {

	private Object value = null;

	/**
	 * Der Konstruktor ist bewusst auf private
	 * 
	 * @param value Inhalt des in der Session gespeicherten Objektes
	 */
	
	private ObservedSessionAttribute(Object value){
		this.value = value;
	}

	/**
     * Implementierung für valueBound. Diese Methode wird aufgerufen, wenn 
     * einer Session ein ObservedSessionAttribute hinzugefügt wird. 
     * 
     * ValueBound registriert sich bei der ObservedSessionList
     */
	@Override
	public void valueBound(HttpSessionBindingEvent event) { 
		// The servlet container calls this when the object is set as a session attribute, which
		// registers it with ObservedSessionList.
		ObservedSessionList.getInstance().addEntry(event);
	}

	/**
     * Implementierung für valueUnbound. Diese Methode wird aufgerufen, wenn
     * das ObservedSessionAttribute aus einer Session entfernt wird.
     * 
     * ValueUnbound deregistriert sich bei der ObservedSessionList
     */
	@Override
	public void valueUnbound(HttpSessionBindingEvent event) {
		ObservedSessionList.getInstance().removeEntry(event);
	}
	/**
	 * Liefert den Inhalt des in der Session gespeicherten Objektes zurück.
	 *  
	 * @return Der Wert von ObservedSessionAttribute
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Setzt den Wert von ObservedSessionAttribute
	 * 
	 * @param value Inhalt des in der Session gespeicherten Objektes
	 */
	private void setValue(Object value) {
		this.value = value;
	}
	
	/**
	 * Liefert String-repäsentation des Attributes 
	 * @return String-repäsentation des Attributes 
	 */
	public String toString(){
		// A null value gives "null".
		return String.valueOf(this.getValue());
	}
	
	/**
	 * Die Methode setzt ein Objekt als Attribut an einer Session.
	 * Ist unter dem Namen bereits ein ObservedSessionAttribute vorhanden,
	 * so wird nur dessen Wert ersetzt.
	 * 
	 * @param session Ziel-HttpSession
	 * @param attribName Name des Attributs in der HttpSession
	 * @param value Wert des Attributs
	 * @return Methode liefert neues oder geändertes ObservedSessionAttribut
	 */
	public static ObservedSessionAttribute setObservedSessionAttribute(HttpSession session, String attribName, Object value){
		// A different type stored under this name makes the cast throw ClassCastException.
		ObservedSessionAttribute element = (ObservedSessionAttribute)session.getAttribute(attribName);
		if(element != null){
			// The value is changed in place without calling setAttribute again, so no new bound or
			// unbound events reach ObservedSessionList.
			element.setValue(value);
		}
		else {
			element = new ObservedSessionAttribute(value);
			session.setAttribute(attribName, element);
		} 
		return element;
	}

}
