/*
 * Keeps named profile values through the session's "rsbProfile" operation. Each call builds
 * arguments with an action (get, update or delete), creates fresh header and result sessions, and
 * invokes the operation with this store as the result handler. handleResult then replaces the
 * local values table with every "profile:" entry from the results, with the prefix stripped.
 * getValue and listKeys read that table after their own get call.
 */
package DravoDor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class ProfileStore extends NamedStore implements ProfileSource {
	
	public static String PROFILE_PREFIX = "_profile";
	
	public String profileFilter = "*";
	private SessionHolder session = null;
	private Authenticator listener = null;
	private Hashtable values = new Hashtable();

	public ProfileStore(SessionHolder session) {
		this.session = session;
		super.name = PROFILE_PREFIX;
	}

	@Override
	public Session2 withFilter(String prefix, boolean create) {
		// The filtered copy shares the session but starts with an empty table, which its next call
		// fills.
		ProfileStore filtered = new ProfileStore(this.session);
		filtered.profileFilter = prefix; 
		return filtered;
	}
	
	@Override
	public String getValue(String key, boolean create) throws AuthException {
		// pull a value from current profile
		Session2 args = this.session.newSession();
		args.put("action", "get");
		Session2 header = this.session.newSession();
		Session2 results = this.session.newSession();
		this.session.invoke("rsbProfile", args, this, header, results);

		// Looked up by the bare name, because handleResult strips the "profile:" prefix.
		return (String)values.get(key);
	}

	@Override
	public void put(String key, String value) throws AuthException {
		// set value in current profile
		Session2 args = this.session.newSession();
		// A null value deletes the entry; the key is still sent, with an empty value.
		if (value == null) {
			args.put("action", "delete");
			args.put("profile:"+key, "");
		}
		else {
			args.put("action", "update");
			args.put("profile:"+key, value);
		}

		Session2 header = this.session.newSession();
		Session2 results = this.session.newSession();
		this.session.invoke("rsbProfile", args, this, header, results);
	}

	@Override
	public Vector listKeys(String prefix, boolean create) {
		Vector data = new Vector();
		
		if (prefix == null) {
			prefix = "*";
		}
		// A filter other than "*" overrides the given prefix. With filter "*" and a null prefix,
		// every key is listed.
		if (!this.profileFilter.equals("*")) {
			prefix = this.profileFilter;
		}

		try {
			Session2 args = this.session.newSession();
			args.put("action", "get");
			Session2 header = this.session.newSession();
			Session2 results = this.session.newSession();
			this.session.invoke("rsbProfile", args, this, header, results);
		} catch (Exception e) {
		}
		
		Enumeration e = values.keys();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			if (Wildcards.matches(key, prefix) && Wildcards.matches(key, this.profileFilter)) {
				data.add(key);
			}
		}
		return data;
	}

	@Override
	public void handleResult(SessionHolder holder, Session2 results) throws AuthException {
		Vector data = results.keysMatching("profile:*");

		// Cleared first, so names missing from the latest results no longer appear.
		values.clear();
		for (int i = 0; i < data.size(); i++) {
			String key = (String)data.elementAt(i);
			String value = results.get(key);
			String name = key.substring("profile:".length());
			values.put(name,value);
		}	
	}

}
