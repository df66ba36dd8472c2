/*
 * Holds one process-wide on/off flag for animations, starting as on.
 */
package com.sylaza.mobile.ui.anim;

public class AnimationManager {

	private static boolean animSwitch = true;

	public static void openSwitch() {
		animSwitch = true;
	}

	public static void shutSwitch() {
		animSwitch = false;
	}

	public static boolean isAnimation() {
		return animSwitch;
	}

}
