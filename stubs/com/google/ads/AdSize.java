// Sustituye al AdSize del antiguo SDK de AdMob de Google, que ningun registro sirve.
package com.google.ads;

public class AdSize {
	/**
	 * Carries no width or height, unlike the SDK's sizes.
	 */
	public static final AdSize SMART_BANNER = new AdSize();
}
