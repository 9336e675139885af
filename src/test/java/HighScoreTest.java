/*
 * Fills the table by ending games whose bank beats the lowest entry, then answers the name box by
 * calling commandAction directly. fill swaps in the MIDlet's arrays before a game, so tests start
 * from a known table. The records live in memory for each emulator, and
 * theTableIsKeptForTheNextStart relies on restart reusing them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The high-score table that a game's end fills and FruitMachine2.drawMenu shows. */
public class HighScoreTest extends EmulatorTest
{
	void enterName( String name )
	{
		TextBox box = (TextBox) display().getCurrent();
		box.setString( name );
		// commandAction checks only for exitCommand, so any other command acts as the box's OK.
		midlet.commandAction( new Command( "OK", Command.OK, 1 ), box );
	}

	void fill( String[] names, int[] values )
	{
		// Both arrays must have the same length, since commandAction walks entryValues and indexes
		// entryNames alike.
		midlet.entryNames = names;
		midlet.entryValues = values;
	}

	@Test
	public void twoEndedGamesEnterTheTableInOrderWithTheirNames()
	{
		int[] plays = { 0 };
		midlet.jackpotSound = countingSound( plays );
		newGame( LOSING_SEED );
		quit();
		enterName( "" );
		// commandAction ignores an empty name, so the box stays on show.
		assertSame( "an empty name is refused", TextBox.class, display().getCurrent().getClass() );
		enterName( "ann" );
		assertEquals( "High scores", title() );
		assertEquals( 0, midlet.highlightIndex );
		assertEquals( 1, plays[ 0 ] );
		// Any key leaves the high scores.
		key( '5' );
		newGame( LOSING_SEED );
		key( '5' );
		key( '3' );
		waitFor( "the spin to settle in idle", () -> state() == IDLE );
		quit();
		enterName( "bob" );
		assertArrayEquals( new String[] { "ann", "bob", "---" }, midlet.entryNames );
		// bob's 80 shifts the empty bottom entry down; at 80 > 100 the walk stops, so bob sits at
		// index 1.
		assertArrayEquals( new int[] { 100, 80, 0 }, midlet.entryValues );
		assertEquals( 1, midlet.highlightIndex );
	}

	@Test
	public void aBankBelowTheTableLeavesItAsItWas()
	{
		fill( new String[] { "a", "b", "c" }, new int[] { 300, 200, 100 } );
		newGame( LOSING_SEED );
		quit();
		// A bank under 100 opens the main menu, with no name box.
		assertEquals( "Fruit Machine", title() );
		assertArrayEquals( new int[] { 300, 200, 100 }, midlet.entryValues );
	}

	@Test
	public void theTableIsKeptForTheNextStart()
	{
		fill( new String[] { "a", "b", "c" }, new int[] { 300, 200, 100 } );
		// Entry 41 runs destroyApp, which writes the scores record that loadRecords reads after
		// restart.
		choose( 41 );
		restart();
		assertArrayEquals( new String[] { "a", "b", "c" }, midlet.entryNames );
		assertArrayEquals( new int[] { 300, 200, 100 }, midlet.entryValues );
	}

	@Test
	public void highScoresFromTheMenuBlinkNothingAndAnyKeyGoesBack()
	{
		choose( 39 );
		assertEquals( "High scores", title() );
		assertEquals( -1, midlet.highlightIndex );
		key( '5' );
		assertEquals( "Fruit Machine", title() );
	}

	@Test
	public void aNewScoreGoesInAtTheMiddleTopAndBottom()
	{
		fill( new String[] { "a", "b", "c" }, new int[] { 300, 200, 100 } );
		int[][] banksAndPlaces = { { 250, 1 }, { 400, 0 }, { 260, 2 } };
		for ( int[] bankAndPlace : banksAndPlaces )
		{
			newGame( LOSING_SEED );
			// The bank is set after the game starts and before key 7 ends it.
			canvas.bank = bankAndPlace[ 0 ];
			quit();
			enterName( "p" + bankAndPlace[ 0 ] );
			assertEquals( bankAndPlace[ 1 ], midlet.highlightIndex );
			key( '5' );
		}
		// 250 enters {300,200,100} at 1, 400 goes on top, and 260 replaces 250 at the bottom.
		assertArrayEquals( new String[] { "p400", "a", "p260" }, midlet.entryNames );
		assertArrayEquals( new int[] { 400, 300, 260 }, midlet.entryValues );
	}
}
