/*
 * Each test starts a game with LOSING_SEED, so that a spin carries no win of its own, then types a
 * cheat's digits and polls SlotMachineCanvas's private fields by reflection until the effect
 * shows. The digits spell the code by addCheat's keypad mapping, e.g. allwins gives 2559467. key
 * passes a char such as '5', which widens to 53; that is both the MIDP key code of 5 and the digit
 * checkCheat compares. key also waits in game mode for the machine to settle, so no digit lands
 * mid-scroll.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.bsg.bsmenu2.nokias3040.MenuCanvas;

/** Bets, spins and wins as the player sees them, and each cheat typed on the keypad in game mode. */
public class CheatTest extends EmulatorTest
{
	boolean spinning()
	{
		// The field is read as an Object and unboxed from Boolean.
		return (Boolean) get( SlotMachineCanvas.class, "spinActive" );
	}

	@Test
	public void allwinsLinesUpSymbolZeroThenOneAndTheWinsShowTheirAmount()
	{
		newGame( LOSING_SEED );
		key( '5', '5' );
		type( "2559467" );
		waitFor( "the bets", () -> credits() == 80 );
		assertEquals( "Credits £0.80\nBank £0.20", message() );
		// Symbol 0 pays £1.00 and symbol 1 pays £2.00, so the expected text is built from symbol +
		// 1.
		for ( int symbol = 0; symbol < 2; symbol++ )
		{
			key( '3' );
			String win = "You win £" + ( symbol + 1 ) + ".00";
			waitFor( win, () -> win.equals( message() ) );
			int[][] strips = (int[][]) get( SlotMachineCanvas.class, "reelSymbols" );
			int[] stops = (int[]) get( SlotMachineCanvas.class, "reelStops" );
			for ( int reel = 0; reel < 3; reel++ )
				assertEquals( symbol, strips[ reel ][ stops[ reel ] ] & 127 );
			waitFor( "the next spin", () -> state() == SPIN && message().startsWith( "Credits" ) );
		}
		// The bank starts at 20 cents (£0.20 above), then gains 100 and 200 from the two wins.
		assertEquals( 20 + 100 + 200, canvas.bank );
	}

	@Test
	public void givecashAddsOneHundredToTheCredits()
	{
		newGame( LOSING_SEED );
		key( '5' );
		type( "44832274" );
		waitFor( "the cash", () -> credits() == 10000 );
		assertEquals( "Credits £100.00\nBank £0.80", message() );
	}

	@Test
	public void losenowLeavesOneBetAndAnEmptyBank()
	{
		newGame( LOSING_SEED );
		key( '5' );
		type( "5673669" );
		waitFor( "the loss", () -> canvas.bank == 0 && !spinning() && state() == SPIN );
		assertEquals( 20, credits() );
		assertEquals( "Credits £0.20\nBank £0.00", message() );
	}

	@Test
	public void holdonNudgeonAndHiloonOpenTheirFeatureOnTheNextLosingSpin()
	{
		String[] codes = { "465366", "6834366", "445666" };
		int[] features = { HOLD, NUDGE, HILO };
		for ( int ix = 0; ix < codes.length; ix++ )
		{
			// After the first game, LEFT_SOFT (-6, the optionsKey) leaves the game for the menu
			// through start( LEAVE ).
			if ( ix > 0 )
				key( LEFT_SOFT );
			waitFor( "the main menu", () -> canvas.mode == 1 && canvas.offsetX == 0 );
			newGame( LOSING_SEED );
			key( '5', '5', '5' );
			type( codes[ ix ] );
			// A code may set off a spin by itself; key 3 spins only when none is running.
			if ( !spinning() )
				key( '3' );
			// A lambda can use only effectively final locals, so the loop variable ix is copied
			// out first.
			int feature = features[ ix ];
			waitFor( "feature " + feature, () -> state() == feature );
		}
	}

	@Test
	public void hilowinWinsTheNextGuess()
	{
		newGame( LOSING_SEED );
		key( '5', '5', '5' );
		type( "4456946" );
		// Two codes are typed back to back: hilowin and then hiloon, which opens the feature.
		type( "445666" );
		key( '3' );
		waitFor( "hi-lo", () -> state() == HILO );
		key( '#' );
		waitFor( "the right guess", () -> "Right!".equals( message() ) );
		assertEquals( 0, get( SlotMachineCanvas.class, "hiloChoice" ) );
	}

	@Test
	public void trailsonStartsTheTrailAndTrailswinMovesItOneSpace()
	{
		newGame( LOSING_SEED );
		key( '5', '5' );
		type( "87245766" );
		type( "872457946" );
		key( '3' );
		// The message may be wrapped across lines, so newlines become spaces before comparing.
		waitFor( "the trail", () -> "Trail markers! The trail starts".equals( message().replace( '\n', ' ' ) ) );
		waitFor( "the trail", () -> state() == TRAIL && message().startsWith( "Trail:" ) );
		key( '3' );
		waitFor( "one space", () -> "Trail win £1.00".equals( message() ) );
		assertEquals( 1, get( SlotMachineCanvas.class, "trailIndex" ) );
	}
}
