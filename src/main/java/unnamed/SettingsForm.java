/*
 * Settings screen in two layouts chosen by advanced: the simple one edits login, password, default
 * refresh, safe mode, sound, vibration and key code, and the advanced one edits sound, vibration,
 * refresh mode, custom refresh and key code. Fields are filled from jabber.settings at
 * construction, and save reads them back and hands them to the matching SettingsStore method.
 */
package unnamed;

import com.selnovo.apps.jabber.Jabber;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class SettingsForm extends Form   {

	public TextField loginField = null;
	public TextField passwordField = null;
	public TextField refreshField = null;
	public TextField keyCodeField = null;
	public ChoiceGroup intervalChoice = null;
	public ChoiceGroup safeModeChoice = null;
	public ChoiceGroup vibrationChoice = null;
	public ChoiceGroup soundChoice = null;
	/**
	 * Decides which fields exist: those the chosen layout does not use stay null, so save has to
	 * branch on the same flag.
	 */
	public boolean advanced;
	public Jabber jabber;


	public SettingsForm(Jabber jabber, boolean advanced) {

		super("Settings");

		this.advanced = advanced;
		this.jabber = jabber;

		String[] choices;
		if (advanced){

		choices =  new String[1];
		choices[0] = "Sound";
		// A MULTIPLE group with one entry acts as a checkbox; save reads it back with
		// isSelected(0).
		this.soundChoice = new ChoiceGroup(null, Choice.MULTIPLE, choices, null);
		soundChoice.setSelectedIndex(0,jabber.settings.sound);

		choices =  new String[1];
		choices[0] = "Vibration";
		this.vibrationChoice = new ChoiceGroup(null, Choice.MULTIPLE, choices, null);
		vibrationChoice.setSelectedIndex(0,jabber.settings.vibration);

		// Key code is numeric and at most four characters.
		this.keyCodeField = new TextField("Key code", jabber.settings.pin, 4, TextField.NUMERIC);


		choices =  new String[5];
		// Stored intervals are milliseconds but are shown in whole seconds, so 30000 shows as
		// "Slow (30 s)".
		choices[0] = "Default ("+jabber.settings.defaultInterval/1000+" s)";
		choices[1] = "Slow ("+jabber.settings.slowInterval/1000+" s)";
		choices[2] = "Medium ("+jabber.settings.mediumInterval/1000+" s)";
		choices[3] = "Fast ("+jabber.settings.fastInterval/1000+" s)";
		choices[4] = "Custom";
		this.intervalChoice = new ChoiceGroup(null,
				Choice.EXCLUSIVE, choices, null);
		// Indexes 0 to 4 here match getInterval modes 0 to 4, with Custom taking customInterval.
		intervalChoice.setSelectedIndex(jabber.settings.intervalMode,true);

		// NUMERIC, at most 6 characters; a stored 5000 ms shows as 5.
		this.refreshField = new TextField(null, Integer.toString(jabber.settings.customInterval/1000), 6, TextField.NUMERIC);


		this.append(soundChoice);
		this.append(vibrationChoice);
		this.append("Refresh");
		this.append(intervalChoice);
		this.append(refreshField);
		this.append(keyCodeField);

		} else { // simple mode

		this.loginField = new TextField("Login",
				jabber.settings.login, 60, TextField.ANY);
		this.passwordField = new TextField("Password",
				jabber.settings.password, 60, TextField.PASSWORD);
		// The simple layout edits defaultInterval, not customInterval.
		this.refreshField = new TextField("Refresh (s)", Integer.toString(jabber.settings.defaultInterval/1000), 6, TextField.NUMERIC);

		choices =  new String[1];
		choices[0] = "Safe mode";
		this.safeModeChoice = new ChoiceGroup(null, Choice.MULTIPLE, choices, null);
		safeModeChoice.setSelectedIndex(0,jabber.settings.minimal);


		choices =  new String[1];
		choices[0] = "Sound";
		this.soundChoice = new ChoiceGroup(null, Choice.MULTIPLE, choices, null);
		soundChoice.setSelectedIndex(0,jabber.settings.sound);

		choices =  new String[1];
		choices[0] = "Vibration";
		this.vibrationChoice = new ChoiceGroup(null, Choice.MULTIPLE, choices, null);
		vibrationChoice.setSelectedIndex(0,jabber.settings.vibration);

		this.keyCodeField = new TextField("Key code",jabber.settings.pin, 4, TextField.NUMERIC);

		this.append(loginField);
		this.append(passwordField);
		this.append(refreshField);
		this.append(safeModeChoice);
		this.append(soundChoice);
		this.append(vibrationChoice);
		this.append(keyCodeField);
		}

	}

	public void save(){
		jabber.showWait("Saving...");
		// Seconds are turned back into milliseconds, so "15" becomes 15000; an empty field makes
		// Integer.parseInt throw NumberFormatException, which is not caught here.
		if (advanced)
			jabber.settings.saveSettings(Integer.parseInt(refreshField.getString())*1000,
					            intervalChoice.getSelectedIndex(),
					            soundChoice.isSelected(0),
					            vibrationChoice.isSelected(0),
					            keyCodeField.getString());
		else
			jabber.settings.save(loginField.getString(), passwordField.getString(),
					            Integer.parseInt(refreshField.getString())*1000,
					            safeModeChoice.isSelected(0),
					            soundChoice.isSelected(0),
					            vibrationChoice.isSelected(0),
					            keyCodeField.getString());
	}

}
