/*
 * Stand-in for the old AdMob SDK's ad request, which can't be had: it carries nothing.
 */
package com.google.ads;

public class AdRequest {
}
