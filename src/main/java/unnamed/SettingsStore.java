/*
 * Keeps the application settings in memory and mirrors them to a record store named "jabber", one
 * record per setting, stored as key, separator, value. load fills the fields on construction, save
 * and saveSettings update fields and then call persist, and getInterval turns the chosen mode into
 * milliseconds. Each store helper opens the store if needed, and load and persist close it when
 * done.
 */
package unnamed;

import com.selnovo.apps.jabber.Jabber;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SettingsStore {

	public String host=null;
	public String login=null;
	public String password=null;
	public String proxy=null;
	public String jid = null;
	public String resource = "portable";
	public String defaultAccount =
			"system@chat.example";
	public String pin=null;
	private String separator = "|||";
	public int intervalMode = 0;
	public int customInterval = 0;
	public int defaultInterval = 0;

	public boolean minimal;
	public boolean	sound;
	public boolean	vibration;


	/**
	 * Fixed intervals in milliseconds; shortInterval is reachable only through mode 5.
	 */
	public final int	slowInterval	= 30000; //30 secs
	public final int	mediumInterval	= 10000; //10 secs
	public final int	fastInterval	= 1000;
	public final int 	shortInterval	=  100;


	public final static String appName = "cMessenger";

	/**
	 * Null while closed; openStore sets it and closeStore clears it, so each helper reopens on
	 * demand.
	 */
	private RecordStore store = null;
	public Jabber jabber;

	/**
	 * Because load runs here, a new instance already holds the stored values; jabber must be set
	 * first, since load reads an application property from it.
	 */
	public SettingsStore(Jabber jabber) {
		this.jabber = jabber;
		load();
	}

	/**
	 * Modes: 0 default, 1 slow, 2 medium, 3 fast, 4 custom, 5 short; any other value falls back to
	 * defaultInterval. Mode 2, for example, gives 10000.
	 */
	public int getInterval(){
		int interval;
		switch (intervalMode){
		  case 0:
			  interval= defaultInterval;
			  break;
		  case 1:
		 	  interval = slowInterval;
			  break;
		  case 2:
			  interval = mediumInterval;
			  break;
		  case 3:
			  interval= fastInterval;
			  break;
		  case 4:
			  interval= customInterval;
			  break;
		  case 5:
			  interval= shortInterval;
			  break;
		  default:
			  interval= defaultInterval;

		}
		return interval;
	}

	public void save(String t_login, String t_password, int t_interval,
					 boolean t_minimal, boolean t_sound, boolean t_vibration, String pin) {
		this.login = t_login;
		this.password = t_password;
		this.defaultInterval = t_interval;
		this.minimal = t_minimal;
		this.sound = t_sound;
		this.vibration = t_vibration;
		this.pin = pin;

        // Drops any ":port" suffix before building jid, so "h:5222" becomes "h".
        if (this.host.indexOf(":")>-1)
			this.host = this.host.substring(0,this.host.indexOf(":"));
        this.jid = this.login + "@" + this.host;

		persist();
	}


	/**
	 * Store errors are swallowed and store stays null; the callers then catch the resulting
	 * NullPointerException and do nothing.
	 */
	private void openStore() {
		try {
			if (store == null)
			  store = RecordStore.openRecordStore("jabber", true);
		} catch (RecordStoreNotFoundException ex) {
		} catch (RecordStoreFullException ex) {
		} catch (RecordStoreException ex) {
		}
	}

	/**
	 * The finally block clears store even when closing fails or store was already null.
	 */
	private void closeStore() {
		try {
			store.closeRecordStore();
		} catch (RecordStoreNotOpenException ex) {
		} catch (RecordStoreException ex) {
		} catch (NullPointerException ex) {
		} finally {
			store = null;
		}
	}

	//get record ID by key
	//should be used only internally
	private int findRecord(String key) {
		int ret = 0;
		try {
		 if (store==null) openStore();
		  int num = store.getNumRecords();
		  // Scans record IDs 1 through getNumRecords and returns the first whose key text appears
		  // before the first separator, so "login|||user1" matches "login"; 0 means no match.
		  for (int n = 1; n <= num; n++) {
		    try {
			  byte[] rawData = store.getRecord(n);
			  String data = new String(rawData);
			  if (
                (data.indexOf(key) > -1) &&
         		( data.indexOf(key) < data.indexOf(separator))
			  )
			     { return n;}
		    } catch (RecordStoreNotOpenException ex) {
		    } catch (InvalidRecordIDException ex) {
		    } catch (RecordStoreException ex) {
		    }
          }
		} catch (RecordStoreNotOpenException ex) {
		} catch (NullPointerException ex) {
		}
		return ret;
	}




	private void writeRecord(String key, String value){
		try {
			if (store==null) openStore();
			int id = findRecord(key);
			// Stored as key + separator + value, for example "pin|||1234"; a null value becomes
			// the text "null".
			byte[] data = (key+separator+value).getBytes();
			// An ID of 0 means the key has no record yet, so a new one is added; otherwise the
			// existing record is overwritten.
			if (id == 0){
                store.addRecord(data, 0, data.length);
			}
			else
			  store.setRecord(id, data, 0, data.length);
		} catch (RecordStoreNotOpenException ex) {
		} catch (RecordStoreFullException ex) {
		} catch (InvalidRecordIDException ex) {
		} catch (RecordStoreException ex) {
		} catch (NullPointerException ex) {
		}

	}

	private String readRecord(String key, String default_value){
		String ret = default_value;
		try {
			if (store==null) openStore();
			int id = findRecord(key);
			if (id != 0){
			 byte[] data = store.getRecord(id);
			 String data_s = new String(data);
			 // The value is everything after the first separator; the default is returned only
			 // when no record matches.
			 ret = data_s.substring(data_s.indexOf(
				 separator)+separator.length());
			}
		} catch (RecordStoreNotOpenException ex) {
		} catch (InvalidRecordIDException ex) {
		} catch (RecordStoreException ex) {
		} catch (NullPointerException ex) {
		} catch (ArrayIndexOutOfBoundsException ex) {
		}
		return ret;
	}


	//write values of all persistent properties
	//to persistent storage
	public void persist() {
		// One open covers all the writes below, and the store is closed at the end.
		openStore();

		writeRecord("host", this.host);
		writeRecord("login", this.login);
		writeRecord("password", this.password);
		writeRecord("proxy", this.proxy);
		writeRecord("defaultInterval", Integer.toString(this.defaultInterval));
		writeRecord("customInterval", Integer.toString(this.customInterval));
		writeRecord("pin", this.pin);

		// Booleans are stored as "1" or "0", and load reads them back by comparing with "1".
		if (this.minimal) {
			writeRecord("minimal", "1");
		} else {
			writeRecord("minimal", "0");
		}

		if (this.sound) {
			writeRecord("isSound", "1");
		} else {
			writeRecord("isSound", "0");
		}

		if (this.vibration) {
			writeRecord("isVibra", "1");
		} else {
			writeRecord("isVibra", "0");
		}

		closeStore();
	}


	public void load() {
		openStore();

		// Proxy and host are set on every load and are not read from the store; the proxy comes
		// from the descriptor's Jabber-Proxy where it is given.
		this.proxy = jabber.getAppProperty("Jabber-Proxy");
		if (this.proxy == null)
			this.proxy="http://203.0.113.10/streamtest/Jabber";
		this.host="chat.example";

		// Missing records give defaults: an empty login and password, a 10000 ms default interval
		// and a 5000 ms custom interval.
		this.password = readRecord("password","");
		this.login = readRecord("login","");
		this.defaultInterval = Integer.parseInt(readRecord("defaultInterval","10000"));
		this.customInterval = Integer.parseInt(readRecord("customInterval", "5000"));

		if (readRecord("minimal", "0").equals("1")) {
			this.minimal = true;
		} else {
			this.minimal = false;
		}

		// Sound and vibration default to on, and safe mode to off.
		if (readRecord("isSound", "1").equals("1")) {
			this.sound = true;
		} else {
			this.sound = false;
		}

		if (readRecord("isVibra", "1").equals("1")) {
			this.vibration = true;
		} else {
			this.vibration = false;
		}

		if (this.host.indexOf(":")>-1)
			this.host = this.host.substring(0,this.host.indexOf(":"));
        this.jid = this.login + "@" + this.host;

		this.pin = readRecord("pin", "");

		closeStore();
	}

	//save advanced settings: gui suitable for advanced
	//users (pin, sound, vibra, interval mode)
	public void saveSettings(int custom_int, int int_mode,
							 boolean sound, boolean vibra, String new_pin){

		// Only these fields change; login, password and defaultInterval keep their current values
		// when persist writes them.
		this.customInterval = custom_int;
		this.intervalMode= int_mode;
		this.vibration = vibra;
		this.sound = sound;
		this.pin = new_pin;
		persist();
	}



}
