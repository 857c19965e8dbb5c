/*
 * Runs the MIDlet's user-facing scenarios end to end. Each test gets a fresh Phone, which starts
 * the MIDlet in headless MicroEmulator, and drives it through screens and commands. Chat scenarios
 * also open a Peer as the second account bob, whose raw traffic can be sent, awaited and counted.
 * The shared steps are connect (fill Settings, Save, then Connect) and loggedIn (connect, then
 * wait for Bobby online and for intervalMode to leave 5). stop runs after every test so the next
 * MIDlet does not share a live connection thread.
 */
package com.selnovo.apps.jabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import unnamed.JabberStreamThread;
import unnamed.MainMenu;
import unnamed.NokiaNotifier;
import unnamed.SettingsForm;
import unnamed.SettingsStore;

/**
 * The jobs of the MIDlet, each from its start in MicroEmulator, against ejabberd through the stub
 * proxy; bob is the second party.
 */
public class JobsTest {
	/**
	 * Replaced before each test by start, so no screen state carries over between tests.
	 */
	Phone phone;
	/**
	 * Stays null unless a test opens a Peer, which is why stop checks it.
	 */
	Peer bob;

	@Before
	public void start() throws Exception {
		phone = new Phone();
	}

	@After
	public void stop() throws Exception {
		// Ends the MIDlet's connection thread first, waiting up to 15 s for it.
		phone.stop();
		if (bob != null) {
			bob.close();
		}
	}

	/** Settings, login and password typed, refresh 1 s, then Connect. */
	void connect(String login, String password, boolean safeMode) throws Exception {
		phone.select(phone.menu(), "Settings");
		SettingsForm form = (SettingsForm)phone.form("Settings");
		form.loginField.setString(login);
		form.passwordField.setString(password);
		form.refreshField.setString("1");
		// Index 0 of the safe-mode choice is the box that the stored minimal flag follows, as
		// settingsSavePersistsAndCancelLeaves shows.
		form.safeModeChoice.setSelectedIndex(0, safeMode);
		phone.command(phone.jabber.saveCommand);
		// menu() waits for the status menu, so Save must have brought it back before Connect can
		// be picked.
		phone.select(phone.menu(), "Connect");
	}

	/** bob online, alice logged in, with Bobby in her list and the login's short refresh over. */
	List loggedIn() throws Exception {
		bob = new Peer("bob", "bobpw");
		// Bob announces himself available, so alice's roster entry for him shows up as an online
		// row.
		bob.send("<presence/>");
		connect("alice", "alicepw", false);
		List list = phone.contactRow("Bobby", true);
		// intervalMode 5 gives a 100 ms interval (see intervalForEachMode). There is no deadline
		// here, so the loop returns only once the MIDlet leaves that mode.
		while (phone.jabber.settings.intervalMode == 5) {
			Thread.sleep(100);
		}
		return list;
	}

	@Test
	public void startShowsStatusMenu() throws Exception {
		// describe gives the list title, then each row in brackets; a fresh MIDlet offers Connect
		// as its first row.
		assertEquals("cMessenger: [Connect] [Settings] [Lock] [Quit]", Phone.describe(phone.menu()));
		assertTrue(phone.jabber.sound instanceof NokiaNotifier);
	}

	@Test
	public void settingsSavePersistsAndCancelLeaves() throws Exception {
		phone.select(phone.menu(), "Settings");
		SettingsForm form = (SettingsForm)phone.form("Settings");
		form.loginField.setString("carol");
		form.passwordField.setString("secret");
		form.refreshField.setString("7");
		form.safeModeChoice.setSelectedIndex(0, true);
		// Only sound is switched off; vibration keeps its default and is stored as true.
		form.soundChoice.setSelectedIndex(0, false);
		form.keyCodeField.setString("4321");
		phone.command(phone.jabber.saveCommand);
		// Reopening Settings, typing dave, and cancelling must leave the saved login as carol.
		phone.select(phone.menu(), "Settings");
		((SettingsForm)phone.form("Settings")).loginField.setString("dave");
		phone.command(phone.jabber.cancelFormCommand);
		// Waits for Cancel to reach the menu before the store is read.
		phone.menu();
		// A new SettingsStore reads the record store, so the values checked are the persisted
		// ones. For example, refresh "7" is stored as 7000 ms.
		SettingsStore stored = new SettingsStore(phone.jabber);
		assertEquals("carol secret 7000 true false true 4321", stored.login + " " + stored.password + " "
				+ stored.defaultInterval + " " + stored.minimal + " " + stored.sound + " " + stored.vibration + " " + stored.pin);
	}

	@Test
	public void connectShowsContactList() throws Exception {
		loggedIn();
	}

	@Test
	public void connectChecksLoginAndPassword() throws Exception {
		// The login was never typed here, so Connect stops at the first check.
		phone.select(phone.menu(), "Connect");
		assertEquals("Type login.", Phone.text(phone.form("Error")));
		// Ok dismisses the error; then the login is filled but the password is left empty.
		phone.command(phone.jabber.okCommand);
		connect("alice", "", false);
		assertEquals("Type password.", Phone.text(phone.form("Error")));
	}

	@Test
	public void wrongPasswordEndsOnError() throws Exception {
		connect("alice", "wrong", false);
		assertEquals("Bad authoration. Password is bad.", Phone.text(phone.form("Error")));
	}

	@Test
	public void proxyErrorEndsOnErrorAndOkReturns() throws Exception {
		// with clean-up but no connection, the error still shows
		phone.jabber.showError("Proxy server not response. Try again later.", true);
		assertEquals("Proxy server not response. Try again later.", Phone.text(phone.form("Error")));
		phone.command(phone.jabber.okCommand);
		Process proxy = new ProcessBuilder(new String[] {"java", "stubs/JabberProxy.java", "18081", "127.0.0.1:1"}).start();
		try {
			// Blocks until the proxy prints its listening line, that is, until it is ready.
			proxy.getInputStream().read();
			phone.jabber.settings.proxy = "http://127.0.0.1:18081/streamtest/Jabber";
			connect("alice", "alicepw", false);
			assertEquals("Can't contact jabber server chat.example. You are disconnect. Try again later.",
					Phone.text(phone.form("Error")));
			phone.command(phone.jabber.okCommand);
			// Connect as the first row again shows the MIDlet is not logged in.
			assertEquals("Connect", phone.menu().getString(0));
		}
		finally {
			// Inside finally, so the proxy process ends even when an assertion fails.
			proxy.destroy();
		}
	}

	@Test
	public void contactListFollowsPresence() throws Exception {
		loggedIn();
		// Once bob's presence is unavailable, the row must disappear, and it must come back with
		// the next plain presence.
		bob.send("<presence type='unavailable'/>");
		phone.contactRow("Bobby", false);
		bob.send("<presence/>");
		phone.contactRow("Bobby", true);
		// a subscription request is answered
		bob.send("<presence to='alice@chat.example' type='unsubscribe'/>");
		bob.send("<presence to='alice@chat.example' type='subscribe'/>");
		// Waits for alice's answer to the subscribe request.
		bob.waitFor("type='subscribed'");
		phone.command(phone.jabber.backCommand);
		// After logging in, the menu's first row is Contactlist rather than Connect.
		assertEquals("Contactlist", phone.menu().getString(0));
	}

	@Test
	public void receivedMessagesAreReadAndCleared() throws Exception {
		loggedIn();
		// The body is XML-escaped on the wire, but the Read message form must show it decoded.
		bob.send("<message to='alice@chat.example' type='chat'><body>Tom &amp; Jerry</body></message>");
		bob.send("<message to='alice@chat.example' type='chat'><body>again</body></message>");
		// The row text gains an unread count in parentheses; rowIndex matches whole rows, so
		// "Bobby(2)" is required exactly.
		List list = phone.contactRow("Bobby(2)", true);
		phone.select(list, "Bobby(2)");
		phone.command(phone.jabber.messageCommand);
		// Phone.text joins the form's StringItems, giving the sender line and then one numbered
		// line per message.
		assertEquals("From: [Bobby]\n[1] Tom & Jerry\n[2] again\n", Phone.text(phone.form("Read message")));
		phone.command(phone.jabber.replyCommand);
		assertEquals("Bobby", Phone.text(phone.form("New message")));
		phone.command(phone.jabber.cancelCommand);
		// After the messages are read, the count is cleared and the row is plain Bobby again.
		phone.contactRow("Bobby", true);
	}

	@Test
	public void twoMessagesSentQuicklyArriveOnceEach() throws Exception {
		List list = loggedIn();
		String[] texts = {"1 < 2", "Tom & Jerry"};
		for (int i = 0; i < texts.length; i++) {
			phone.select(list, "Bobby");
			// Item 1 of the New message form is the text field for the body.
			phone.command(phone.jabber.messageCommand);
			((TextField)phone.form("New message").get(1)).setString(texts[i]);
			phone.command(phone.jabber.sendCommand);
			// Takes the list shown after Send for the next pass.
			list = phone.contacts();
		}
		// The characters < and & must reach bob escaped as &lt; and &amp;.
		bob.waitFor("<body>1 &lt; 2</body>");
		bob.waitFor("<body>Tom &amp; Jerry</body>");
		// The pause gives a repeated send time to arrive. count scans everything bob received, not
		// only the part since the last waitFor.
		Thread.sleep(3000);
		assertEquals(1, bob.count("<body>1 &lt; 2</body>"));
		assertEquals(1, bob.count("<body>Tom &amp; Jerry</body>"));
		phone.contactRow("Bobby", true);
	}

	/** From the contact list, once the login's short refresh is over, Settings with a custom refresh, then Save. */
	void customRefresh(String seconds) throws Exception {
		while (phone.jabber.settings.intervalMode == 5) {
			Thread.sleep(100);
		}
		phone.command(phone.jabber.backCommand);
		phone.select(phone.menu(), "Settings");
		SettingsForm form = (SettingsForm)phone.form("Settings");
		// Index 4 of the interval choice makes getInterval follow the typed seconds: "3" gives
		// 3000 ms in settingsWhenLoggedIn.
		form.intervalChoice.setSelectedIndex(4, true);
		form.refreshField.setString(seconds);
		phone.command(phone.jabber.saveCommand);
	}

	@Test
	public void settingsWhenLoggedIn() throws Exception {
		loggedIn();
		customRefresh("3");
		// Saving while logged in keeps the session: the menu still starts with Contactlist.
		assertEquals("Contactlist", phone.menu().getString(0));
		assertEquals(3000, phone.jabber.settings.getInterval());
	}

	@Test
	public void safeModeBuildsListFromPresences() throws Exception {
		connect("alice", "alicepw", true);
		// Waits for the contact list before bob logs in, so his row can only come from his later
		// presence.
		phone.contacts();
		bob = new Peer("bob", "bobpw");
		bob.send("<presence/>");
		// The row shows the account name bob, not the roster name Bobby that the normal login
		// shows.
		phone.contactRow("bob", true);
	}

	@Test
	public void lockAndUnlock() throws Exception {
		phone.select(phone.menu(), "Lock");
		enterCode("Type code", "1234");
		// The code is typed twice; the second box asks for the same code.
		enterCode("Type same code", "1234");
		MainMenu menu = phone.menu();
		// Row 2 switches from Lock to Unlock.
		assertEquals("Unlock", menu.getString(2));
		phone.select(menu, "Settings");
		phone.select(menu, "Connect");
		// Settings and Connect are picked while locked; after half a second the menu must still be
		// the current screen.
		Thread.sleep(500);
		assertSame(menu, phone.jabber.display.getCurrent());
		phone.select(menu, "Unlock");
		// A wrong code leads to a box titled Type correct code, where the right one unlocks.
		enterCode("Type code", "9999");
		enterCode("Type correct code", "1234");
		assertEquals("Lock", phone.menu().getString(2));
	}

	void enterCode(String title, String code) throws Exception {
		// The code box is a TextBox, not the status menu, hence false.
		TextBox box = (TextBox)phone.waitFor(title, false);
		box.setString(code);
		phone.command(phone.jabber.okCodeCommand);
	}

	@Test
	public void quitWhileConnected() throws Exception {
		loggedIn();
		phone.command(phone.jabber.backCommand);
		phone.select(phone.menu(), "Quit");
		// Bob must see alice's presence with the status Disconnected before the MIDlet goes away.
		bob.waitFor("<status>Disconnected</status>");
		long end = System.currentTimeMillis() + 20000;
		// Polls for up to 20 s until MicroEmulator no longer reports this MIDlet as current.
		while (MIDletBridge.getCurrentMIDlet() == phone.jabber && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertNotSame(phone.jabber, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void pauseStopsConnectionAndConnectStartsAnew() throws Exception {
		loggedIn();
		JabberStreamThread old = phone.jabber.connection;
		MIDletAccess access = MIDletBridge.getMIDletAccess(phone.jabber);
		// Pauses and restarts the MIDlet through MicroEmulator's access object, as the device
		// would.
		access.pauseApp();
		access.startApp();
		// Connect waits for the stopped connection to end
		phone.select(phone.menu(), "Connect");
		// Right after Connect returns, the old thread has already ended.
		assertTrue(!old.isAlive());
		bob.waitFor("<status>Disconnected</status>");
		phone.contactRow("Bobby", true);
		// one that sleeps longer than Connect waits ends later, and leaves the new one in place
		customRefresh("6");
		phone.select(phone.menu(), "Contactlist");
		// Leaves time for the connection to settle into its refresh sleep before it is captured
		// below.
		Thread.sleep(2500);
		old = phone.jabber.connection;
		access.pauseApp();
		access.startApp();
		phone.select(phone.menu(), "Connect");
		// Lets the old thread finish its sleep and end before the new connection is checked.
		old.join(15000);
		phone.contactRow("Bobby", true);
		assertTrue(phone.jabber.connection.isAlive());
	}
}
