// Stand-in for the Siemens vibrator: a device; it only keeps the length of the last buzz in ms.
package com.siemens.mp.game;

public class Vibrator {

	public static int last=0;

	public static void triggerVibrator(int duration) {last=duration;}
}
