/*
 * A Session2 that keeps no values of its own. Each overridden operation asks the SessionHolder for
 * its current session and forwards the call with the same arguments, returning that session's
 * result. The session is fetched anew on every call, so replacing the holder's session redirects
 * all later calls without touching this object. Exceptions thrown by the target session pass
 * through unchanged.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class ForwardingSession extends Session2 {

	private SessionHolder owner = null;
    String prefix = "_";

	/**
	 * Every forwarded call dereferences owner and the session it returns, so neither may be null
	 * when a method runs.
	 */
	public ForwardingSession(SessionHolder owner) {
		// The Session2 state built here is not used by the overridden methods. Any inherited
		// method not overridden below still acts on this object's own state, not on the holder's
		// session.
		super();
		this.owner = owner;
	}
    
	@Override
	public void setValue(String key, String value) {
		owner.getSession().setValue(key, value);
	}

	@Override
	public void attach(Session2 cnx) {
		owner.getSession().attach(cnx);
	}
    
	@Override
	public void putValue(String key, String value) throws AdoException {
		owner.getSession().putValue(key, value);
	}
    
	@Override
	public void remove(String key) throws AdoException {
		owner.getSession().remove(key);
	}
    
	@Override
	public void clear() {
		owner.getSession().clear();
	}

	@Override
	public Session2 findSession(String key, boolean noauto) throws AdoException {
		return owner.getSession().findSession(key, noauto);
	}
    
	@Override
	public void merge(Session2 cnx, boolean push) throws AdoException {
		// Merging works on the holder's session, so the push direction applies between cnx and
		// that session.
		owner.getSession().merge(cnx, push);
	}
    
	@Override
	public String getRequiredValue(String key, boolean strict) throws AdoException {
		return owner.getSession().getRequiredValue(key, strict);
	}

    @Override
    public String getValueAt(String key, boolean strict, int pos) throws AdoException {
		return owner.getSession().getValueAt(key, strict, pos);
	}
    
	@Override
	public int getValueCount(String key, boolean strict) throws AdoException {
		return owner.getSession().getValueCount(key, strict);
	}
    
	@Override
	public Vector getValues(String key, boolean strict) {
		return owner.getSession().getValues(key, strict);
	}
    
	@Override
	public String getValue(String key, boolean strict) {
		return owner.getSession().getValue(key, strict);
	}

	@Override
	public ArrayList getKeys() {
		return owner.getSession().getKeys();
	}

	@Override
	public String get(String key) {
		return owner.getSession().get(key);
	}

	@Override
	public HashMap getAll() {
		return owner.getSession().getAll();
	}
    
	@Override
	public Vector findValues(String key, boolean strict) {
		return owner.getSession().findValues(key, strict);
	}
    
	@Override
	public void addValue(String key, String val) throws AdoException {
		owner.getSession().addValue(key, val);
	}

	@Override
	public boolean hasValue(String key, String val) {
		return owner.getSession().hasValue(key, val);
	}
    
	@Override
	public void set(String key, String val) throws AdoException {
		owner.getSession().set(key, val);

	}
    
	@Override
	public void put(String key, String val) {
		owner.getSession().put(key, val);
	}

    @Override
    public void setValues(String key, Vector vector) {
		owner.getSession().setValues(key, vector);
	}

}
