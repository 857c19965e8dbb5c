/*
 * Builds the four-item start menu and maps a selection to the matching action on the shared Jabber
 * object, blocking most actions while it is locked.
 */
package unnamed;

import com.selnovo.apps.jabber.Jabber;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener {

	public Jabber jabber;
	public boolean loggedIn;

	public MainMenu(Jabber jabber, boolean loggedIn) {
		super(SettingsStore.appName, List.IMPLICIT);

		this.loggedIn = loggedIn;
		this.jabber = jabber;

		// Labels are fixed here, so they reflect loggedIn and the lock state as of construction.
		if (loggedIn) {
			insert(0, "Contactlist", null);
		} else {
			insert(0, "Connect", null);
		}
		insert(1, "Settings", null);
		if (jabber.locked) {
			insert(2, "Unlock", null);
		} else {
			insert(2, "Lock", null);
		}
		insert(3, "Quit", null);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		// Items sit at fixed indexes 0 to 3, so the index alone picks the action; while locked,
		// only viewing contacts and unlocking still work.
		switch (getSelectedIndex()) {

		case 0:
			if (loggedIn)
				jabber.showContacts();
			else {
				if (!jabber.locked) {
					jabber.connect();
				}
			}
			break;

		case 1:
			if (!jabber.locked) {
				if (loggedIn)
					jabber.showEditForm(true);
				else
					jabber.showEditForm(false);
			}
			break;

		case 2:
			if (jabber.locked)
				jabber.unlockApp();
			else {
				jabber.lockApp();
			}
			break;

		case 3:
			if (!jabber.locked) {	
					jabber.quit();
			}
			break;

		}

	}
}
