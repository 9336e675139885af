/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound), which no registry serves. It holds
 * only what this game calls, so that the game runs in MicroEmulator; the emulator plays no tone.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;

	public Sound( byte[] data, int type )
	{
	}

	/** Plays the sound loop times; the stand-in has no speaker and stays silent. */
	public void play( int loop )
	{
	}
}
