// Stand-in for Nokia's device API (com.nokia.mid.ui): no registry serves it. It prints what the
// phone would do.
package com.nokia.mid.ui;

public class DeviceControl {
	public static void startVibra(int freq, long duration) {
		System.out.println("vibrate " + duration + " ms at " + freq + " %");
	}

	public static void setLights(int num, int level) {
		System.out.println("lights " + num + " at " + level + " %");
	}
}
