/*
 * Checks directly the helpers that the scenarios depend on: SHA-1 hex output, entity translation
 * in both directions, byte conversion with UTF-8 switched off, settings defaults when the record
 * store fails, and the refresh interval for each mode. The last three tests need a running MIDlet
 * and each builds a Phone for it.
 */
package com.selnovo.apps.jabber;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStoreException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

import unnamed.JabberStreamThread;
import unnamed.SettingsStore;

/** The rules that the jobs rest on. */
public class RulesTest {
	@Test
	public void sha1HexGivesKnownDigests() throws Exception {
		assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", JabberStreamThread.sha1Hex(""));
		// The result is 40 lowercase hex digits.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", JabberStreamThread.sha1Hex("abc"));
		assertEquals("8eb09e076e6afa8aaaf8ff172f76cee84c791994", JabberStreamThread.sha1Hex(
				"The quick brown fox jumps over the lazy dog. The quick brown fox jumps over the lazy dog."));
	}

	@Test
	public void translateEntitiesBothWays() {
		// Decoding is a single pass: &amp;amp; becomes &amp; and is not decoded again.
		assertEquals("<a href=\"x\">Tom & 'Jerry'</a> &amp;",
				Jabber.translateEntities("&lt;a href=&quot;x&quot;&gt;Tom &amp; &apos;Jerry&apos;&lt;/a&gt; &amp;amp;", false));
		// Encoding escapes every &, including the one in an existing &lt;.
		assertEquals("&lt;b&gt; &amp;lt; &amp; &quot;&apos;", Jabber.translateEntities("<b> &lt; & \"'", true));
	}

	@Test
	public void bytesWithoutUtf8() throws Exception {
		Jabber jabber = new Phone().jabber;
		// Forcing the flag off makes both conversions drop accents: č and š become c and s.
		jabber.utf8Supported = false;
		assertEquals("cestina", new String(jabber.toBytes("\u010De\u0161tina"), "US-ASCII"));
		// Letters lose their marks, and the euro sign, which has no plain letter, becomes ?.
		assertEquals("Zlutoucky kun ? 5", jabber.decodeBytes("\u017Dlu\u0165ou\u010Dk\u00FD k\u016F\u0148 \u20AC 5".getBytes("UTF-8")));
	}

	@Test
	public void settingsLoadDefaultsWhenTheStoreCannotOpen() throws Exception {
		Jabber jabber = new Phone().jabber;
		((Common)MIDletBridge.getMicroEmulator()).setRecordStoreManager((RecordStoreManager)Proxy.newProxyInstance(
				RecordStoreManager.class.getClassLoader(), new Class[] {RecordStoreManager.class}, new InvocationHandler() {
					// Every call on the replaced manager throws, so SettingsStore cannot open its
					// store.
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						throw new RecordStoreException("cannot open");
					}
				}));
		SettingsStore settings = new SettingsStore(jabber);
		// The login falls back to its empty default and the interval to 10000 ms.
		assertEquals(" 10000", settings.login + " " + settings.defaultInterval);
	}

	@Test
	public void intervalForEachMode() throws Exception {
		SettingsStore settings = new SettingsStore(new Phone().jabber);
		settings.defaultInterval = 7000;
		settings.customInterval = 3000;
		// Traced per mode: modes 0 and 6 give defaultInterval 7000, mode 4 gives customInterval
		// 3000, and modes 1, 2, 3 and 5 give the fixed 30000, 10000, 1000 and 100.
		int[] expected = {7000, 30000, 10000, 1000, 3000, 100, 7000};
		for (int mode = 0; mode < expected.length; mode++) {
			settings.intervalMode = mode;
			assertEquals("mode " + mode, expected[mode], settings.getInterval());
		}
	}
}
