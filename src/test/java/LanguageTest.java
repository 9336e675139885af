/*
 * Checks both language resource files against the text indices the game uses, then drives the
 * emulated phone through Settings to show that changing the language or the sound takes effect at
 * once and is kept across an exit and restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

/** The language resources, the Settings screen and what it switches. */
public class LanguageTest extends EmulatorTest
{
	@Test
	public void everyLanguageHasAllTheTextsTheCodeIndexes() throws IOException
	{
		for ( String name : new String[] { "/lang0.txt", "/lang1.txt" } )
		{
			String[] lines = new String( canvas.readStream( getClass().getResourceAsStream( name ) ), "UTF-8" ).split( "\n" );
			assertEquals( name, 3 + 50, lines.length );
			assertEquals( name, 10, lines[ 1 ].length() );
			for ( int ix = 3; ix < lines.length; ix++ )
				assertFalse( name + " line " + ix, lines[ ix ].isEmpty() );
			// the texts that take a value hold the token, text 0
			for ( int ix : new int[] { 1, 11, 12, 14, 15, 18, 19, 22, 23, 25, 27, 28, 32, 33, 34, 35, 42, 43, 44 } )
				assertTrue( name + " text " + ix, lines[ 3 + ix ].contains( lines[ 3 ] ) );
		}
	}

	@Test
	public void switchingTheLanguageChangesTheMenuAtOnce()
	{
		// Entry 40 opens Settings and 44 sets language 1, which renames that screen at once.
		choose( 40 );
		choose( 44 );
		assertEquals( "Einstellungen", title() );
		assertEquals( 1, midlet.languageId );
		key( RIGHT_SOFT );
		assertEquals( "Früchteautomat", title() );
	}

	@Test
	public void aGameLeftInEnglishContinuesInGerman()
	{
		newGame( LOSING_SEED );
		key( '5' );
		waitFor( "the bet", () -> credits() == 20 );
		key( LEFT_SOFT );
		waitFor( "the main menu", () -> canvas.mode == 1 && canvas.offsetX == 0 );
		choose( 40 );
		choose( 44 );
		key( RIGHT_SOFT );
		choose( 37 );
		waitFor( "the game", () -> canvas.mode == 2 );
		// The bet of 20 from a bank of 100 shows in the German money form, with a decimal comma
		// and no pound sign.
		assertEquals( "Kredit 0,20\nBank 0,80", message() );
	}

	@Test
	public void soundOffSilencesPlaySoundAndIsKept()
	{
		int[] plays = { 0 };
		Sound sound = countingSound( plays );
		choose( 40 );
		choose( 42 );
		canvas.playSound( sound );
		assertEquals( 0, plays[ 0 ] );
		key( RIGHT_SOFT );
		// Entry 41 exits, so the sound setting must be stored for restart to read it back.
		choose( 41 );
		restart();
		canvas.playSound( sound );
		assertEquals( 0, plays[ 0 ] );
		choose( 40 );
		choose( 42 );
		canvas.playSound( sound );
		assertEquals( 1, plays[ 0 ] );
	}
}
