package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.util.Timer;
import java.util.TimerTask;

public class NokiaNotifier extends Notifier {

private Timer flashTimer = new Timer();

public void beep() {
	Sound sound = new Sound(1000, 500);
	sound.play(1);
}

public void vibrate() {
	DeviceControl.startVibra(1,500);
}

public void flash() {
	try {
		// The lights are switched off again by a one-shot timer after 30 s instead of sleeping, so
		// flash returns at once. All calls share one Timer thread.
		DeviceControl.setLights(0,100);
	} catch (IllegalArgumentException e) {}
	TimerTask lightsOff = new TimerTask() {
		public void run() {
			try {
				DeviceControl.setLights(0,0);
			} catch (IllegalArgumentException e) {}
        }
	};
	flashTimer.schedule(lightsOff,30000);

}

}
