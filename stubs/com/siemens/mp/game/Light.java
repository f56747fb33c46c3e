// Stand-in for the Siemens backlight: a device; it only keeps whether the light is on.
package com.siemens.mp.game;

public class Light {

	public static boolean on=true;

	public static void setLightOn() {on=true;}

	public static void setLightOff() {on=false;}
}
