/*
 * Starts the stub servers once per JVM, then launches the MIDlet in MicroEmulator's headless mode
 * and waits until its display exists. Tests then poll the display's current screen by title, and
 * invoke commands through the MIDlet's own commandAction, as the device would. The status menu and
 * the contact list share the title cMessenger; the menu flag tells them apart by whether the
 * screen is a MainMenu. The screen waits give up after 20 s with a description of what was shown.
 */
package com.selnovo.apps.jabber;

import java.io.File;
import java.net.Socket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.JabberStreamThread;
import unnamed.MainMenu;

/**
 * Test helper: starts the servers of stubs/ once, then the MIDlet in MicroEmulator's headless mode,
 * and drives it through its own screens and commands.
 */
public class Phone {
	/**
	 * Set once by the constructor to the running MIDlet instance.
	 */
	public Jabber jabber;

	public static void servers() throws Exception {
		try {
			// Something accepting on port 18080 counts as servers already running. Only the JVM
			// that started them registers the hook that stops them at exit.
			new Socket("127.0.0.1", 18080).close();
		}
		catch (Exception notRunning) {
			run("start");
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try {
						Phone.run("stop");
					}
					catch (Exception e) {
					}
				}
			});
		}
	}

	static void run(String what) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(new String[] {"bash", "stubs/servers.sh", what});
		pb.redirectErrorStream(true);
		// The script's output goes to target/servers.log, and a nonzero exit code throws.
		pb.redirectOutput(new File("target/servers.log"));
		if (pb.start().waitFor() != 0) {
			throw new IllegalStateException("stubs/servers.sh " + what + " failed, see target/servers.log");
		}
	}

	public Phone() throws Exception {
		servers();
		Headless.main(new String[] {"--usesystemclassloader", "com.selnovo.apps.jabber.Jabber",
				"--propertiesjad", "stubs/jabber.jad"});
		long end = System.currentTimeMillis() + 20000;
		// The instanceof test only succeeds if the MIDlet class came from the test's class loader,
		// which --usesystemclassloader asks for. The display must also be set, since every screen
		// wait reads it.
		while (!(MIDletBridge.getCurrentMIDlet() instanceof Jabber) || ((Jabber)MIDletBridge.getCurrentMIDlet()).display == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start");
			}
			Thread.sleep(50);
		}
		jabber = (Jabber)MIDletBridge.getCurrentMIDlet();
	}

	/** Waits for the screen with this title: the status menu when menu is true. */
	public Displayable waitFor(String title, boolean menu) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		Displayable current = null;
		while (System.currentTimeMillis() < end) {
			current = jabber.display.getCurrent();
			// Besides the title, the screen's being a MainMenu must equal the menu flag.
			if ((current instanceof Screen) && title.equals(((Screen)current).getTitle())
					&& ((current instanceof MainMenu) == menu)) {
				return current;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no screen " + title + ", but " + describe(current));
	}

	public MainMenu menu() throws InterruptedException {
		return (MainMenu)waitFor("cMessenger", true);
	}

	public List contacts() throws InterruptedException {
		return (List)waitFor("cMessenger", false);
	}

	public Form form(String title) throws InterruptedException {
		return (Form)waitFor(title, false);
	}

	/** Waits until the contact list holds a row with this text, or none when present is false. */
	public List contactRow(String row, boolean present) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Each pass first waits for the contact list to be the current screen, then checks its
			// rows.
			List list = contacts();
			if ((rowIndex(list, row) >= 0) == present) {
				return list;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("row " + row + (present ? " missing in " : " still in ") + describe(contacts()));
	}

	public static int rowIndex(List list, String row) {
		for (int i = 0; i < list.size(); i++) {
			// Whole-row equality: "Bobby" does not match "Bobby(2)".
			if (list.getString(i).equals(row)) {
				return i;
			}
		}
		return -1;
	}

	/** Selects a row of the current list as the phone's select key does. */
	public void select(List list, String row) {
		int i = rowIndex(list, row);
		if (i < 0) {
			throw new AssertionError("no row " + row + " in " + describe(list));
		}
		list.setSelectedIndex(i, true);
		// Only a MainMenu receives SELECT_COMMAND; on other lists the row is merely selected and
		// the test issues a command next.
		if (list instanceof MainMenu) {
			((CommandListener)list).commandAction(List.SELECT_COMMAND, list);
		}
	}

	public void command(Command c) {
		// The current screen is passed as the command's source.
		jabber.commandAction(c, jabber.display.getCurrent());
	}

	public static String text(Form form) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			// Only StringItems count, so text typed into TextFields is left out.
			if (form.get(i) instanceof StringItem) {
				sb.append(((StringItem)form.get(i)).getText());
			}
		}
		return sb.toString();
	}

	public static String describe(Displayable d) {
		if (d instanceof Form) {
			return ((Form)d).getTitle() + ": " + text((Form)d);
		}
		if (d instanceof List) {
			StringBuffer sb = new StringBuffer(((List)d).getTitle() + ":");
			for (int i = 0; i < ((List)d).size(); i++) {
				sb.append(" [" + ((List)d).getString(i) + "]");
			}
			return sb.toString();
		}
		// Any other screen, or null, falls back to String.valueOf.
		return String.valueOf(d);
	}

	/** Stops the connection thread, so that the next MIDlet starts alone. */
	public void stop() throws InterruptedException {
		JabberStreamThread connection = jabber.connection;
		if (connection != null) {
			// Asks the thread to stop, then waits up to 15 s for it.
			connection.requestStop();
			connection.join(15000);
		}
	}
}
