import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;


import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.bsg.bsmenu2.nokias3040.MenuCanvas;
import com.nokia.mid.sound.Sound;

/** Runs FruitMachine2 in MicroEmulator's headless mode, as the emulator starts it, and presses its keys. */
public abstract class EmulatorTest
{
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, FIRE = -5;
	static final int IDLE = 1, SPIN = 2, HOLD = 3, NUDGE = 4, HILO = 5, TRAIL = 6, END = 9;
	/** With this seed the first spin of a new game is a plain loss: no line, no trail, no feature. */
	static final long LOSING_SEED = 2;

	FruitMachine2 midlet;
	SlotMachineCanvas canvas;

	@Before
	public void startEmulator()
	{
		Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "FruitMachine2" } );
		attach();
	}

	/** Ends the MIDlet as Exit does, so that the next emulator starts on empty records. */
	@After
	public void exitMidlet()
	{
		midlet.destroyApp( true );
		midlet.notifyDestroyed();
	}

	/** Waits for the main menu of the MIDlet the emulator runs now. */
	void attach()
	{
		midlet = (FruitMachine2) MIDletBridge.getCurrentMIDlet();
		canvas = (SlotMachineCanvas) midlet.menuCanvas;
		waitFor( "the main menu", () -> canvas.mode == 1 && canvas.offsetX == 0 );
	}

	/** Once the MIDlet has ended, the emulator starts FruitMachine2 again, with the same records. */
	void restart()
	{
		( (Common) MIDletBridge.getMicroEmulator() ).initMIDlet( true );
		waitFor( "a new MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet );
		attach();
	}

	DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses keys; in the game each waits, as a player does, until the machine has stopped scrolling and no timed message runs. */
	void key( int... codes )
	{
		for ( int code : codes )
		{
			if ( canvas.mode == 2 )
				waitFor( "the machine to settle", () -> (Integer) get( SlotMachineCanvas.class, "scrollTarget" ) == -1
				                                        && (Integer) get( SlotMachineCanvas.class, "messageTimer" ) == 0 );
			DisplayAccess display = display();
			display.keyPressed( code );
			display.keyReleased( code );
			sleep( 150 );
		}
	}

	/** Types keypad digits, as a player types a cheat code. */
	void type( String digits )
	{
		for ( int ix = 0; ix < digits.length(); ix++ )
			key( digits.charAt( ix ) );
	}

	/** Moves down the menu on show to the entry with this text index and chooses it. */
	void choose( int textIndex )
	{
		int[] entries = (int[]) get( MenuCanvas.class, "entries" );
		int ix = 0;
		while ( entries[ ix ] != textIndex )
			ix++;
		while ( ix-- > 0 )
			key( DOWN );
		key( FIRE );
	}

	void newGame( long seed )
	{
		set( MenuCanvas.class, "rnd", new Random( seed ) );
		choose( 38 );
		waitFor( "the idle machine", () -> canvas.mode == 2 && state() == IDLE );
	}

	/** Key 7 in idle ends the game; waits for the name box or the main menu. */
	void quit()
	{
		key( '7' );
		// the menu thread starts again only once the main menu opens
		waitFor( "the end of the game", () -> display().getCurrent() instanceof TextBox
		                                      || ( (Thread) get( MenuCanvas.class, "menuThread" ) ).isAlive() );
	}

	/** A sound that counts in plays[ 0 ] how often it is played. */
	static Sound countingSound( final int[] plays )
	{
		return new Sound( new byte[ 0 ], Sound.FORMAT_TONE )
		{
			public void play( int loop )
			{
				plays[ 0 ]++;
			}
		};
	}

	String title()
	{
		return (String) canvas.titleInfo[ 1 ];
	}

	String message()
	{
		return (String) get( SlotMachineCanvas.class, "message" );
	}

	int credits()
	{
		return (Integer) get( SlotMachineCanvas.class, "credits" );
	}

	int state()
	{
		return (Integer) get( SlotMachineCanvas.class, "currentState" );
	}

	Object get( Class<?> type, String name )
	{
		try
		{
			Field field = type.getDeclaredField( name );
			field.setAccessible( true );
			return field.get( canvas );
		}
		catch ( ReflectiveOperationException e )
		{
			throw new AssertionError( e );
		}
	}

	void set( Class<?> type, String name, Object value )
	{
		try
		{
			Field field = type.getDeclaredField( name );
			field.setAccessible( true );
			field.set( canvas, value );
		}
		catch ( ReflectiveOperationException e )
		{
			throw new AssertionError( e );
		}
	}

	static void waitFor( String what, BooleanSupplier condition )
	{
		long end = System.currentTimeMillis() + 30000;
		while ( !condition.getAsBoolean() )
		{
			assertTrue( "timed out waiting for " + what, System.currentTimeMillis() < end );
			sleep( 50 );
		}
	}

	static void sleep( long ms )
	{
		try
		{
			Thread.sleep( ms );
		}
		catch ( InterruptedException e )
		{
			throw new AssertionError( e );
		}
	}
}
