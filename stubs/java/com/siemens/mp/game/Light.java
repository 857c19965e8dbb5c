// Stand-in for Siemens' device API (com.siemens.mp.game): no registry serves it. It prints what
// the phone would do.
package com.siemens.mp.game;

public class Light {
	public static void setLightOn() {
		System.out.println("lights on");
	}

	public static void setLightOff() {
		System.out.println("lights off");
	}
}
