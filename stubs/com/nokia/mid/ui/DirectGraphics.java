/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. It holds only
 * what this game calls, so that the game runs in MicroEmulator.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
	/** Sets the colour with its alpha channel (0xAARRGGBB) for the Graphics calls that follow. */
	public void setARGBColor( int argbColor );
}
