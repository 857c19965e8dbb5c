/*
 * Notifier that plays a tone, vibrates for 500 ms, or lights the display.
 */
package unnamed;

import com.siemens.mp.game.Light;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Vibrator;

public class SiemensNotifier extends Notifier {
public void beep() {
	Sound.playTone(1000, 500);
}
public void vibrate() {
	Vibrator.triggerVibrator(500);
}
public void flash() {
	Light.setLightOn();
	try {
		// Blocks the calling thread for 30 s before the light goes off.
		Thread.sleep(30000);
	} catch (InterruptedException e) {

	}
	Light.setLightOff();
}

}
