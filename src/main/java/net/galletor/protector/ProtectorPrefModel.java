/*
 * Holds one snapshot of the settings; changing its fields saves nothing.
 */
package net.galletor.protector;

/**
 * Settings as read by ProtectorPreferences.getPref
 */
public class ProtectorPrefModel {

	public boolean	protectorOn;
	public String	password;
	/** Stay signed in */
	public boolean	sessionOn;
	/** Unlock all */
	public boolean	unlockAllOn;
	public boolean	donated;
}
