/*
 * Holds one contact's address, alias, group, status and presence; the display name is the alias
 * or, failing that, the address before '@'.
 */
package unnamed;

public final class Contact {
	public String presenceType;
	public String group;
	public String status;
	public boolean online;

	public String name;
	public String alias;
	public String error;


	public void setName(String name) {
		// Since the test is > 0, a '/' at index 0 keeps the whole string; "u@h/r" becomes "u@h".
		if (name.indexOf('/') > 0) {
			this.name = name.substring(0, name.indexOf('/'));
		} else {
			this.name = name;
		}
	}

	public String getDisplayName() {
		if (alias == null)
			return stripDomain(name);
		return alias;
	}

	/**
	 * An alias already set here wins; group, status and online are always taken from c.
	 */
	public void copyFrom(Contact c) {
		if (alias == null)
			alias = c.alias;
		group = c.group;
		status = c.status;
		online = c.online;
	}

	public static String stripDomain(String jid) {
		if (jid.indexOf('@') > 0) {
			return jid.substring(0, jid.indexOf('@'));
		}
		return jid;
	}
}
