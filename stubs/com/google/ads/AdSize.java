/*
 * Stand-in for the old AdMob SDK's banner size, which can't be had: only the BANNER constant.
 */
package com.google.ads;

public class AdSize {

	public static final AdSize	BANNER	= new AdSize();
}
