// Stand-in for Nokia's device API (com.nokia.mid.sound): no registry serves it. It prints what the
// phone would do.
package com.nokia.mid.sound;

public class Sound {
	private int freq;
	private long duration;

	public Sound(int freq, long duration) {
		this.freq = freq;
		this.duration = duration;
	}

	public void play(int loop) {
		System.out.println("beep " + freq + " Hz, " + duration + " ms, " + loop + " time(s)");
	}
}
