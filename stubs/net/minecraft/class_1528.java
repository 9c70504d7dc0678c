// Stand-in for Minecraft's Wither: only the isReworked flag that Mob AI Tweaks adds and turns on.
package net.minecraft;

public class class_1528 {
	public boolean isReworked = true;
}
