// Stand-in for Siemens' device API (com.siemens.mp.game): no registry serves it. It prints what
// the phone would do.
package com.siemens.mp.game;

public class Sound {
	public static void playTone(int freq, int duration) {
		System.out.println("beep " + freq + " Hz, " + duration + " ms");
	}
}
