/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. It holds only
 * what this game calls, so that the game runs in MicroEmulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	/** Wraps a MIDP Graphics, which has no alpha: setARGBColor keeps the RGB part. */
	public static DirectGraphics getDirectGraphics( final Graphics g )
	{
		return new DirectGraphics()
		{
			public void setARGBColor( int argbColor )
			{
				g.setColor( argbColor & 0xffffff );
			}
		};
	}
}
