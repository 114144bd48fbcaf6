/*
 * Contract for a setting that changeSetting applies and restore reverts.
 */
package com.VelreRel;

public abstract class SettingItem {
	public abstract void changeSetting();
	public abstract void restore();
}
