// Stand-in for Siemens' device API (com.siemens.mp.game): no registry serves it. It prints what
// the phone would do.
package com.siemens.mp.game;

public class Vibrator {
	public static void triggerVibrator(int duration) {
		System.out.println("vibrate " + duration + " ms");
	}
}
