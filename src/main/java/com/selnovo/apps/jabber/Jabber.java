/*
 * Runs a MIDlet chat client that probes the device for icons, UTF-8 and a sound library, loads
 * settings, and drives its forms through one command listener. connect checks the stored host,
 * login and password, stops any running JabberStreamThread and starts a new one, which shares the
 * contact list, settings and display with this class. commandAction matches each command by
 * identity and opens the compose, read, send, settings, error and lock screens; while locked, only
 * the OK, back, lock, unlock and code commands act. Static and instance helpers escape XML
 * entities and convert text to and from bytes, substituting plain letters when UTF-8 is
 * unavailable.
 */
package com.selnovo.apps.jabber;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Contact;
import unnamed.Endpoint;
import unnamed.JabberStreamThread;
import unnamed.MainMenu;
import unnamed.Notifier;
import unnamed.SettingsForm;
import unnamed.SettingsStore;

/**
 * Main MIDlet; its constructor prepares resources and commands, but display is only obtained in
 * startApp, so no screen can be shown before that.
 */
public class Jabber 
extends MIDlet 
implements CommandListener {
	/**
	 * Null until connect starts a thread; exitApp and the wait loop in connect set it back to
	 * null.
	 */
	public JabberStreamThread connection;	// connection to the server

	// GUI
	public Display display;
	/**
	 * Rows are read by index into connection.displayedContacts, so the two must stay in the same
	 * order; connect replaces this list with one that also carries lockCommand.
	 */
	public List contactList;
	private Form newMessageForm;
	private Form readMessageForm;
	private Form waitForm;

	/**
	 * Target of the next send or reply; set by showMessage and composeMessage.
	 */
	private Contact currentContact;

	private StringItem toItem;
	private TextField messageField;

	private TextBox codeBox;

	public SettingsStore settings;
	/**
	 * Replaced in the constructor by the first Notifier whose vendor or media class can be loaded.
	 */
	public Notifier sound = null;

	// Commands
	public Command okCommand;
	public Command backCommand;
	public Command cancelListCommand;
	public Command sendCommand;
	public Command cancelCommand;
	public Command replyCommand;
	public Command saveCommand;
	public Command messageCommand;
	public Command cancelFormCommand;
	public Command okCodeCommand;
	public Command lockCommand;
	public Command unlockCommand;
	public Command cancelCodeCommand;

	// Constructor
	public Jabber () {
		// read icons
		try {
			// A missing image throws and the remaining icons stay null, since the catch ignores
			// it.
			messageIcon = Image.createImage("/Message_c.png");
			message2Icon = Image.createImage("/Message2_c.png");
			onlineIcon = Image.createImage("/Online_c.png");
		}
		catch (Exception e) {
		}

		// test UTF-8 support
		try {
			("\u011B\u0161\u010D\u0159\u017E\u00FD\u00E1\u00ED\u00E9").getBytes(encoding);
		}
		catch (UnsupportedEncodingException e) {
			// Switches toBytes and decodeBytes to their letter-substitution paths.
			utf8Supported = false;
		}

		// check sound support
		try {
			// Each probe only checks that a platform class loads before instantiating the matching
			// Notifier; any failure falls through to the next probe, ending with a plain Notifier
			// and soundType left at 0.
			Class.forName("com.nokia.mid.sound.Sound");
			sound = (Notifier)Class.forName("unnamed.NokiaNotifier").newInstance();
			soundType = 1;
		}
		catch (Exception e) {
			try {
				Class.forName("com.siemens.mp.game.Sound");
				sound = (Notifier)Class.forName("unnamed.SiemensNotifier").newInstance();
				soundType = 2;
			}
			catch (Exception e2) {
				try {
					Class.forName("javax.microedition.media.Manager");
					sound = (Notifier)Class.forName("unnamed.ToneNotifier").newInstance();
					soundType = 3;
				}
				catch (Exception e3) {
					sound = new Notifier();
				}
			}
		}

		// create datastore, recreate it if it cannot be read
		try {
			// If the stored data cannot be read, the "jabber" record store is deleted and built
			// again; a second failure propagates out of the constructor.
			settings = new SettingsStore(this);
		}
		catch (Exception e) {
			settings = null;
			try {
				RecordStore.deleteRecordStore("jabber");
			}
			catch (RecordStoreException useless) {
			}
			settings = new SettingsStore(this);
		}

		// create commands
		sendCommand = new Command("SEND!", Command.OK, 1);
		// Several Cancel commands are separate objects so commandAction can tell which screen a
		// cancel came from by identity.
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		replyCommand = new Command("Reply", Command.OK, 1);
		cancelListCommand = new Command("Cancel", Command.CANCEL, 2);
		saveCommand = new Command("Save", Command.OK, 1);
		cancelFormCommand = new Command("Cancel", Command.CANCEL, 2);
		backCommand = new Command("Back", Command.BACK, 1);
		messageCommand = new Command("Msg.", Command.OK, 1);
		
		lockCommand = new Command("Lock", Command.OK, 1);
		unlockCommand = new Command("Unlock", Command.OK, 1);
		okCodeCommand = new Command("OK", Command.OK, 1);
		cancelCodeCommand = new Command("Cancel", Command.CANCEL, 2);

		// create buddy list
		contactList = new List(SettingsStore.appName, List.IMPLICIT);
		currentContact = null;
		messageField = null;
		toItem = null;
		contactList.addCommand(backCommand);
		contactList.addCommand(messageCommand);
		contactList.setCommandListener(this);
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	protected void pauseApp() {
		if (connection != null) {
			String xml = "<presence type='unavailable'><status>Disconnected</status></presence>";
			connection.enqueueBytes(xml.getBytes());
			connection.requestStop();
		}
	}

	/**
	 * Gets the display and shows the status screen; any failure destroys the MIDlet at once.
	 */
	protected void startApp() throws MIDletStateChangeException {
		try {
			display = Display.getDisplay(this);
			showStatusScreen(false);
		}
		catch (Exception e) {
			destroyApp(true);
			notifyDestroyed();
		}
	}

	/**
	 * Synchronized on this object, which connect also waits on; tests are independent ifs, so a
	 * command matches exactly one branch because every command is a distinct object.
	 */
	public synchronized void commandAction(Command c, Displayable s) {
		if (!locked) {
			if (c.equals(replyCommand) && (currentContact != null)) {
				composeMessage(currentContact);
			}
			if (c.equals(cancelListCommand)) {
				showContacts();
			}
			if (c.equals(sendCommand)) {
				// The wait form is shown first and showContacts replaces it after sendMessage
				// returns.
				showWait("Sending message...");
				if (currentContact != null) {
					connection.sendMessage(currentContact.name, messageField.getString());
				}
				waitForm = null;
				showContacts();
			}
			if (c.equals(cancelCommand)) {
				showContacts();
			}
			if (c.equals(saveCommand)) {
				Displayable disp = display.getCurrent();
				if (disp instanceof SettingsForm) {
					((SettingsForm)disp).save();
					showStatusScreen(((SettingsForm)disp).advanced);
				}
				else {
					showStatusScreen(false);
				}
			}
			if (c.equals(cancelFormCommand)) {
				Displayable disp = display.getCurrent();
				if (disp instanceof SettingsForm) {
					showStatusScreen(((SettingsForm)disp).advanced);
				}
				else {
					showStatusScreen(false);
				}
			}
		}
		// error confirmed
		if (c.equals(okCommand)) {
			// okCommand is recreated by every showError, so only the newest error form's OK
			// reaches here.
			showStatusScreen(false);
		}
		// back to the status screen
		if (c.equals(backCommand)) {
			showStatusScreen(true);
		}
		// open messages of the selected contact
		else if (!locked && c.equals(messageCommand) && (connection != null)) {
			// The selected index is used twice, so the list is locked to keep it stable between
			// the check and the lookup.
			synchronized (contactList) {
				// get the clicked object
				if (contactList.getSelectedIndex() >= 0) {
					// find messages from it
					Contact selected = (Contact)connection.displayedContacts.elementAt(contactList.getSelectedIndex());
					// With no pending messages for the contact the compose form opens, otherwise
					// the read form.
					Vector newMessages = connection.findMessages(selected, false);
					if ((newMessages == null) || (newMessages.size() == 0)) {
						composeMessage(selected);
					}
					else {
						showMessage(selected);
					}
				}
			}
		}
		if (c.equals(lockCommand)) {
			lockApp();
		}
		if (c.equals(unlockCommand)) {
			unlockApp();
		}
		if (c.equals(okCodeCommand)) {
			// get entered code
			enteredCode = codeBox.getString();
			// continue locking or unlocking
			if (locked) {
				unlockApp();
			}
			else {
				lockApp();
			}
		}
		if (c.equals(cancelCodeCommand)) {
			// Abandons the code entry and goes back to the status screen in its remembered mode.
			enteredCode = null;
			codeBox = null;
			showStatusScreen(mainScreenFlag);
		}
	}

	public void showEditForm(boolean advanced) {
		Displayable form = new SettingsForm(this, advanced);
		form.addCommand(saveCommand);
		form.addCommand(cancelFormCommand);
		form.setCommandListener(this);
		display.setCurrent(form);		
	}

	public void showContacts() {
		// refresh contact list if in minimal mode
		if (settings.minimal) {
			// Only takes the displayedContacts monitor when updatingContacts is false; connection
			// must be non-null when minimal mode is on.
			if (connection.updatingContacts) {
				connection.refreshContactList();
			}
			else {
				synchronized (connection.displayedContacts) {
					connection.refreshContactList();
				}
			}
		}
		display.setCurrent(contactList);
	}

	public void returnToContacts() {
		display.setCurrent(contactList);
	}

	public void showMessage(Contact from) {
		readMessageForm = new Form("Read message");
		readMessageForm.setCommandListener(this);
		// Reply is offered only when the contact name does not contain defaultAccount as a
		// substring.
		if (from.name.indexOf(settings.defaultAccount) == -1) {
			readMessageForm.addCommand(replyCommand);
		}
		readMessageForm.addCommand(cancelListCommand);
		// add the source
		readMessageForm.append("From: [" + from.getDisplayName() + "]\n");
		// get messages
		Vector messages = connection.findMessages(from, true);
		// attach message items
		int count = messages.size();
		for (int i = 0; i < count; i++) {
			readMessageForm.append("[" + (i + 1) + "] " + ((Endpoint)messages.elementAt(i)).text + "\n");
		}
		currentContact = from;
		// add source to list
		connection.addContact(from);
		display.setCurrent(readMessageForm);
	}

	public void composeMessage(Contact to) {
		// prepare form
		newMessageForm = new Form("New message");
		newMessageForm.setCommandListener(this);
		newMessageForm.addCommand(sendCommand);
		newMessageForm.addCommand(cancelCommand);
		// Message text is limited to 256 characters.
		messageField = new TextField(null, null, 256, TextField.ANY);
		toItem = new StringItem("To:", "");
		newMessageForm.append(toItem);
		newMessageForm.append(messageField);
		currentContact = to;
		toItem.setText(to.getDisplayName());
		messageField.setString("");
		display.setCurrent(newMessageForm);
	}

	// Status screen
	public void showStatusScreen(boolean fromContacts) {
		MainMenu sc = new MainMenu(this, fromContacts);
		display.setCurrent(sc);
	}

	// Connect to server
	public void connect() {
		// Each missing credential shows an error without cleanup and stops before any network
		// work.
		if ((settings.host == null) || settings.host.equals("")) {
			showError("Type jabber server.", false);
			return;
		}
		if ((settings.login == null) || settings.login.equals("")) {
			showError("Type login.", false);
			return;
		}
		if ((settings.password == null) || settings.password.equals("")) {
			showError("Type password.", false);
			return;
		}

		// create new list
			contactList = new List(SettingsStore.appName, List.IMPLICIT);
			contactList.addCommand(backCommand);
			contactList.addCommand(messageCommand);
			contactList.addCommand(lockCommand);
			contactList.setCommandListener(this);

		showWait("Connecting...");
		// disconnect
		if (connection != null) {
			String data = "<presence type='unavailable'><status>Disconnected</status></presence>";
			connection.enqueueBytes(data.getBytes());
			connection.requestStop();
		}

		// wait until it ends       
		int i = 0;
		// Polls in 100 ms waits, notifying the old thread each round; after 20 rounds, about two
		// seconds, it drops the reference itself.
		while (connection != null) {
			i++;
			try {
				synchronized (connection) {
					connection.notify();
				}
				synchronized (this) {
					this.wait(100);
				}
			} catch (Exception e) {
			}
			if (i >= 20) {
				connection = null;
			}
		}
		// The loop only ends with connection null, so intervalMode is set to 5 before every new
		// thread.
		if (connection == null) {
			settings.intervalMode = 5;
		}

		// same again
		connection = new JabberStreamThread(this);
		connection.start();
	}

	// Disconnect
	public void quit() {
		showWait("Quiting...");
		if (connection != null) {
			connection.disconnect();
		}
		else {
			notifyDestroyed();
		}
	}

	// Disconnect and exit
	public void exitApp() {
	    // Requires a running connection; a null connection makes this throw before
	    // notifyDestroyed.
	    connection.requestStop();
	    connection = null;
		notifyDestroyed();
	}

	// Show error message and clean up
	public void showError(String message, boolean cleanUp) {
		try {
			errorShown = true;
			// clean up
			if (cleanUp) {
				if (connection != null) {
					connection.disconnect();
					String data = "<presence type='unavailable'><status>Disconnected</status></presence>";
					connection.enqueueBytes(data.getBytes());
					connection.requestStop();
				}
			}
			// create message screen
			okCommand = new Command("OK", Command.OK, 1);
			Form form = new Form("Error");
			form.addCommand(okCommand);
			form.append(message);
			form.setCommandListener(this);
			display.setCurrent(form);
			message = null;
			// Cleared so a cancelled code entry returns to the status screen rather than the
			// contact list.
			mainScreenFlag = false;
		}
		catch (Exception e) {
		}
	}

	// Show wait message
	public void showWait(String message) {
		waitForm = new Form("Please wait...");
		waitForm.append(message);
		display.setCurrent(waitForm);
	}

	// Info messages are not shown
	public void showInfo(String message) {
	}

	// Lock application screen
	public void lockApp() {
		if (enteredCode == null) {
			showCodeBox("Type code");
		}
		else {
			// check if code is correct
			String previousCode = settings.pin;
			if (previousCode == null) {
				previousCode = "";
			}
			// Example with no pin: typing 1234 stores firstCode and asks again; typing 1234 again
			// fails the first two tests, matches firstCode in the third and persists 1234 as the
			// pin.
			if ((previousCode.length() == 0) && (firstCode == null)) {
				// after 1st code is entered
				firstCode = enteredCode;
				enteredCode = null;
				codeBox = null;
				showCodeBox("Type same code");
			}
			else if ((previousCode.length() > 0) && previousCode.equals(enteredCode)) { // SET LOCKING
				locked = true;
				codeBox = null;
				enteredCode = null;
				contactList.removeCommand(lockCommand);
				// messageCommand is removed and added again after unlockCommand so the list keeps
				// both.
				contactList.removeCommand(messageCommand);
				contactList.addCommand(unlockCommand);
				contactList.addCommand(messageCommand);
				// refresh if from buddy list
				if (mainScreenFlag) {
					showContacts();
				}
				else {
					showStatusScreen(mainScreenFlag);
				}
			}
			else if (enteredCode.equals(firstCode)) {
				settings.pin = enteredCode;
				settings.persist();
				locked = true;
				codeBox = null;
				enteredCode = null;
				contactList.removeCommand(lockCommand);
				contactList.removeCommand(messageCommand);
				contactList.addCommand(unlockCommand);
				contactList.addCommand(messageCommand);
				showStatusScreen(mainScreenFlag);
			}
			else {
				showCodeBox("Type correct code");
			}
		}
	}

	// Unlock application screen
	public void unlockApp() {
		if (enteredCode == null) {
			showCodeBox("Type code");
		}
		else {
			// pin is non-null here, because locked only becomes true after a non-empty pin is
			// stored or matched.
			if (settings.pin.equals(enteredCode)) { // set unlocking
				locked = false;
				codeBox = null;
				enteredCode = null;
				contactList.removeCommand(unlockCommand);
				contactList.addCommand(lockCommand);
				// refresh if from contact list
				if (mainScreenFlag) {
					showContacts();
				}
				else {
					showStatusScreen(mainScreenFlag);
				}
			}
			else {
				showCodeBox("Type correct code");
			}
		}
	}

	// Show app code box
	private void showCodeBox(String title) {
		// The code box accepts at most four digits.
		codeBox = new TextBox(title, null, 4, TextField.NUMERIC);
		codeBox.addCommand(okCodeCommand);
		codeBox.addCommand(cancelCodeCommand);
		codeBox.setCommandListener(this);
		display.setCurrent(codeBox);
	}

	// XML entity replacement
	public static String translateEntities(String s, boolean reverse) {
		StringBuffer sb = new StringBuffer(s);
		int src = 0;
		int dst = 1;
		int i;
		int j;
		int k;

		// Reverse
		if (reverse) {
			src = 1;
			dst = 0;
		}
		// Iterate all entities; decoding takes "&amp;" last, so that what it gives is not decoded again
		for (i = 0; i < Jabber.xmlEntities.length; i++)	{
			// Encoding walks the table forward so "&" is escaped first; otherwise the "&" inside
			// an inserted "&lt;" would become "&amp;lt;". Example: "a<b" gives "a&lt;b".
			j = reverse ? i : Jabber.xmlEntities.length - 1 - i;
			k = -1;
			// Iterate all occurrences of substring
			while ((k = sb.toString().indexOf(Jabber.xmlEntities[j][src], k + 1)) > -1)	{
				sb.delete(k, k + Jabber.xmlEntities[j][src].length());
				sb.insert(k, Jabber.xmlEntities[j][dst]);
			}
		}
		return sb.toString();
	}

	public byte[] toBytes(String text) {
		if (!utf8Supported) {
			// Each table character is replaced by its plain letter before the default platform
			// encoding is used.
			for (int i = 0; i < Jabber.czechChars.length; i++) {
				text = text.replace(Jabber.czechChars[i][0], Jabber.czechChars[i][1]);			
			}
			return text.getBytes();
		}
		else {
			// get UTF-8 bytes
			byte[] b;
			try {
				// Falls back to the default encoding if the conversion throws.
				b = text.getBytes(encoding);
			}
			catch (Exception e) {
				b = text.getBytes();
			}
			return b;
		}
	}

	/**
	 * Without UTF-8 support it hand-decodes UTF-8: one-byte characters pass through, two-byte
	 * pairs in the table map to plain letters, and any three-byte character becomes '?'.
	 */
	public String decodeBytes(byte[] b) {
		if (!utf8Supported) {
			StringBuffer sb = new StringBuffer();
			int index = 0;
			int len = b.length;
			while (index < len) {
				int[] s = {0, 0, 0};
				char c = ' ';
				// get char bytes
				s[0] = b[index];
				if (s[0] < 0) {
					// Java bytes are signed, so 256 is added to get 0 to 255; example: byte -61
					// becomes 195.
					s[0] = s[0] + 256;
				}
				index++;
				// 11bit
				if ((s[0] >= 0xC0) && (s[0] <= 0xDF)) {
					// A lead byte at the end of the array makes this read throw
					// ArrayIndexOutOfBoundsException.
					s[1] = b[index];
					s[1] = s[1] + 256;
					index++;
				}
				// 16bit
				if ((s[0] >= 0xE0) && (s[0] <= 0xEF)) {
					// Continuation bytes are negative as signed bytes, so adding 256 gives their
					// unsigned value.
					s[1] = b[index] + 256;
					index++;
					s[2] = b[index] + 256;
					index++;
				}
				// convert to iso-latin
				if (s[2] != 0) {
					c = '?';
				}
				else if ((s[0] == 0xC4) && (s[1] == 0x9B)) {
					c = 'e';
				}
				else if ((s[0] == 0xC5) && (s[1] == 0xA1)) {
					c = 's';
				}
				else if ((s[0] == 0xC4) && (s[1] == 0x8D)) {
					c = 'c';
				}
				else if ((s[0] == 0xC5) && (s[1] == 0x99)) {
					c = 'r';
				}
				else if ((s[0] == 0xC5) && (s[1] == 0xBE)) {
					c = 'z';
				}
				else if ((s[0] == 0xC3) && (s[1] == 0xBD)) {
					c = 'y';
				}
				else if ((s[0] == 0xC3) && (s[1] == 0xA1)) {
					c = 'a';
				}
				else if ((s[0] == 0xC3) && (s[1] == 0xAD)) {
					c = 'i';
				}
				else if ((s[0] == 0xC3) && (s[1] == 0xA9)) {
					c = 'e';
				}
				else if ((s[0] == 0xC5) && (s[1] == 0xAF)) {
					c = 'u';
				}
				else if ((s[0] == 0xC3) && (s[1] == 0xBA)) {
					c = 'u';
				}
				else if ((s[0] == 0xC5) && (s[1] == 0x88)) {
					c = 'n';
				}
				else if ((s[0] == 0xC4) && (s[1] == 0x8F)) {
					c = 'd';
				}
				else if ((s[0] == 0xC5) && (s[1] == 0xA5)) {
					c = 't';
				}
				else if ((s[0] == 0xC3) && (s[1] == 0xB3)) {
					c = 'o';
				}
				else if ((s[0] == 0xC4) && (s[1] == 0x9A)) {
					c = 'E';
				}
				else if ((s[0] == 0xC5) && (s[1] == 0xA0)) {
					c = 'S';
				}
				else if ((s[0] == 0xC4) && (s[1] == 0x8C)) {
					c = 'C';
				}
				else if ((s[0] == 0xC5) && (s[1] == 0x98)) {
					c = 'R';
				}
				else if ((s[0] == 0xC5) && (s[1] == 0xBD)) {
					c = 'Z';
				}
				else if ((s[0] == 0xC3) && (s[1] == 0x9D)) {
					c = 'Y';
				}
				else if ((s[0] == 0xC3) && (s[1] == 0x81)) {
					c = 'A';
				}
				else if ((s[0] == 0xC3) && (s[1] == 0x8D)) {
					c = 'I';
				}
				else if ((s[0] == 0xC3) && (s[1] == 0x89)) {
					c = 'E';
				}
				else if ((s[0] == 0xC5) && (s[1] == 0xAE)) {
					c = 'U';
				}
				else if ((s[0] == 0xC3) && (s[1] == 0x9A)) {
					c = 'U';
				}
				else if ((s[0] == 0xC5) && (s[1] == 0x87)) {
					c = 'N';
				}
				else if ((s[0] == 0xC4) && (s[1] == 0x8E)) {
					c = 'D';
				}
				else if ((s[0] == 0xC5) && (s[1] == 0xA4)) {
					c = 'T';
				}
				else if ((s[0] == 0xC3) && (s[1] == 0x93)) {
					c = 'O';
				}
				else if ((s[1] == 0)) {
					c = (char)s[0];
				}
				sb.append(c);
			}
			return sb.toString();
		}
		// UTF-8
		else {
			String text;
			try {
				text = new String(b, encoding);
			}
			catch (Exception e) {
				text = new String(b);
			}
			return text;
		}
	}

	// Properties
	public boolean mainScreenFlag = false;
	public boolean errorShown = false;
	public boolean utf8Supported = true;
	public int connectTimeout = 120;
	public Image onlineIcon;
	public Image messageIcon;
	public Image message2Icon;
	private static String encoding = "UTF-8";
	// available sound library
	public static int soundType = 0;
	// entered application code
	private String enteredCode;
	// first entered code
	private String firstCode = null;
	// if application is locked
	public boolean locked = false;

	// Translation table for XML entities
	private static String[][] xmlEntities = {
		{"&amp;", "&"},
		{"&lt;", "<"},
		{"&gt;", ">"},
		{"&apos;", "'"},
		{"&quot;", "\""}
	};

	// Ugly character replacement in latin used if UTF-8 is not supported
	private static char[][] czechChars = {
		{'\u011B', 'e'},
		{'\u00E9', 'e'},
		{'\u0161', 's'},
		{'\u010D', 'c'},
		{'\u0159', 'r'},
		{'\u017E', 'z'},
		{'\u00FD', 'y'},
		{'\u00E1', 'a'},
		{'\u00ED', 'i'},
		{'\u016F', 'u'},
		{'\u00FA', 'u'},
		{'\u010F', 'd'},
		{'\u0148', 'n'},
		{'\u0165', 't'},
		{'\u00F3', 'o'}
	};
}
