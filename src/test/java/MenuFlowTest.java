/*
 * Drives the menus and play in the emulator through key presses, waiting on canvas fields for
 * slides and timed steps and reading private state by reflection. The tests follow the kept game,
 * which leaving play keeps behind entry 37 at the head of the menu, and which exit and restart
 * keep.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.bsg.bsmenu2.nokias3040.MenuCanvas;

/** Start-up, menu, new game, scrolling, leaving and continuing, pause, game over, exit and restart. */
public class MenuFlowTest extends EmulatorTest
{
	@Test
	public void startLoadsAndOpensTheMainMenu()
	{
		assertEquals( "Fruit Machine", title() );
		// With no kept game the menu holds these four entries; 37 is put in front once a game is
		// kept.
		assertArrayEquals( new int[] { 38, 39, 40, 41 }, (int[]) get( MenuCanvas.class, "entries" ) );
		assertTrue( midlet.fontHeight > 0 && midlet.lineHeight > 0 );
		assertNotNull( "loadSounds read the tones", midlet.jackpotSound );
	}

	@Test
	public void menuMovesChoosesAndGoesBack()
	{
		// Down, down, up, down ends on the third entry, 40, which opens Settings.
		key( DOWN, DOWN, UP, DOWN, FIRE );
		assertEquals( "Settings", title() );
		// The back key is sent only once the slide-in has ended at offset 0.
		waitFor( "the screen to slide in", () -> canvas.offsetX == 0 );
		key( RIGHT_SOFT );
		assertEquals( "Fruit Machine", title() );
	}

	@Test
	public void newGameShowsCreditsAndBankAndPlays()
	{
		newGame( LOSING_SEED );
		assertEquals( "Credits £0.00\nBank £1.00", message() );
		key( '5' );
		// A bet moves 20 from the bank of 100 to credits.
		waitFor( "the bet", () -> credits() == 20 );
		assertEquals( 80, canvas.bank );
	}

	@Test
	public void aScrollKeyLetGoDuringAScheduledScrollLetsTheScrollFinish()
	{
		newGame( LOSING_SEED );
		display().keyPressed( '2' );
		// Unary minus binds before the shift; scrollPosition keeps 12 fraction bits, so the top is
		// -panelY times 4096, for example panelY 10 gives -40960.
		int top = -(Integer) get( SlotMachineCanvas.class, "panelY" ) << 12;
		waitFor( "the machine's top", () -> (Integer) get( SlotMachineCanvas.class, "scrollPosition" ) == top );
		display().keyPressed( '5' );
		display().keyReleased( '5' );
		// A scrollTarget of -1 means no scroll is scheduled; one must be under way before '2' is
		// let go.
		waitFor( "the scheduled scroll", () -> (Integer) get( SlotMachineCanvas.class, "scrollTarget" ) != -1 );
		display().keyReleased( '2' );
		waitFor( "the end of the scroll", () -> (Integer) get( SlotMachineCanvas.class, "scrollTarget" ) == -1 );
		key( '5' );
		// Credits reaching 40 show that keys still act once the scroll has finished.
		waitFor( "the next bet", () -> credits() == 40 );
	}

	@Test
	public void optionsKeepsTheGameAndContinueResumesIt()
	{
		newGame( LOSING_SEED );
		key( '5' );
		waitFor( "the bet", () -> credits() == 20 );
		key( LEFT_SOFT );
		waitFor( "the main menu", () -> canvas.mode == 1 );
		assertArrayEquals( new int[] { 37, 38, 39, 40, 41 }, (int[]) get( MenuCanvas.class, "entries" ) );
		choose( 37 );
		waitFor( "the game", () -> canvas.mode == 2 );
		assertEquals( 20, credits() );
		assertEquals( 80, canvas.bank );
		assertEquals( SPIN, state() );
	}

	@Test
	public void pauseIgnoresTheFirstKeyThenPlayGoesOn()
	{
		newGame( LOSING_SEED );
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue( canvas.paused );
		// The first key only ends the pause, so credits stay at 0.
		key( '5' );
		waitFor( "the end of the pause", () -> !canvas.paused );
		assertEquals( 0, credits() );
		key( '5' );
		waitFor( "the bet", () -> credits() == 20 );
	}

	@Test
	public void gameOverDropsTheKeptGame()
	{
		midlet.entryValues = new int[] { 500, 500, 500 };
		newGame( LOSING_SEED );
		key( LEFT_SOFT );
		waitFor( "the main menu", () -> canvas.mode == 1 && canvas.offsetX == 0 );
		choose( 37 );
		waitFor( "the game", () -> canvas.mode == 2 && state() == IDLE );
		quit();
		// Once the game has ended, entry 37 is gone from the menu.
		assertArrayEquals( new int[] { 38, 39, 40, 41 }, (int[]) get( MenuCanvas.class, "entries" ) );
	}

	@Test
	public void exitKeepsSpinCountAndTheGameForTheNextStart()
	{
		newGame( LOSING_SEED );
		key( '5' );
		waitFor( "the bet", () -> credits() == 20 );
		key( '3' );
		waitFor( "the spin to settle in idle", () -> state() == IDLE );
		key( LEFT_SOFT );
		waitFor( "the main menu", () -> canvas.mode == 1 && canvas.offsetX == 0 );
		choose( 41 );
		restart();
		// One spin was made before the exit, and the count survives the restart.
		assertEquals( 1, canvas.spinCount );
		choose( 37 );
		waitFor( "the game", () -> canvas.mode == 2 );
		assertEquals( 80, canvas.bank );
	}

	@Test
	public void missingOrShortRecordsAreIgnored()
	{
		midlet.notifyDestroyed();
		// Each record is shorter than the game writes, so loading skips it and keeps the defaults.
		midlet.saveRecord( "FruitMachine2", new byte[] { 0, 0 } );
		midlet.saveRecord( "settings", new byte[] { 0, 0, 0, 1, 0 } );
		midlet.saveRecord( "scores", new byte[] { 0, 3, 'a', 'b', 'c' } );
		restart();
		assertEquals( 0, canvas.spinCount );
		assertEquals( 0, midlet.languageId );
		assertEquals( "---", midlet.entryNames[ 0 ] );
		assertFalse( "no game is kept", ( (int[]) get( MenuCanvas.class, "entries" ) )[ 0 ] == 37 );
	}
}
