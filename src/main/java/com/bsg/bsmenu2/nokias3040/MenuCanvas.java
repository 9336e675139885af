package com.bsg.bsmenu2.nokias3040;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas of the menu framework. Mode 0 is the loading screen, 1 the menu screens and 2 the
 * game, which the subclass plays; paint, run and keyPressed here serve modes 0 and 1.
 */
public abstract class MenuCanvas extends Canvas implements Runnable
{
	/** Menu screens */
	static final int MAIN = 0;
	static final int SETTINGS = 1;
	static final int SCORES = 2;

	/** Work the loading screen does */
	static final int START = 0;
	static final int NEW_GAME = 1;
	static final int CONTINUE = 2;
	static final int LEAVE = 3;

	public MenuMidlet      settings;
	/** Texts of the current language: 0..36 the game's, 37.. the menu's. */
	public String[]        texts;
	/** The player's bank in cents. */
	public int             bank;
	public int             mode;
	public boolean         paused;
	public boolean         frameDrawPending;
	/** The soft key that leaves the game for the menu. */
	public int             optionsKey = -6;
	public Command         exitCommand = new Command( "", Command.EXIT, 1 );
	public CommandListener listener;
	/** { Image or null, String title, int[] { x margin, title width, centring offset } } */
	public Object[]        titleInfo;
	public int             offsetX;
	public int             offsetY;

	private int            screen;
	private int            selection;
	/** Text indexes of the entries on show. */
	private int[]          entries;
	private int            task;
	private String         languageName;
	private Thread         menuThread;
	private Random         rnd = new Random();
	/** Keypad digits of each cheat code, and how many of them the last keys matched. */
	private Vector         cheats = new Vector();
	private int[]          cheatProgress = new int[ 0 ];
	private Gauge          gauge = new Gauge( null, false, 100, 0 )
	{
		public void setValue( int value )
		{
			super.setValue( value );
			MenuCanvas.this.repaint();
		}
	};

	public MenuCanvas()
	{
		// full screen, as on the phone, so that the soft keys reach keyPressed
		setFullScreenMode( true );
	}

	public abstract void loadSounds( Gauge gauge );

	public abstract void resetAndFinish( int frame, Gauge gauge );

	public abstract byte[] saveState( Gauge gauge );

	public abstract void loadState( byte[] data, Gauge gauge ) throws Exception;

	public abstract void releaseImages();

	public abstract boolean isGameActive();

	/** Shows the loading screen while the menu thread does a task. */
	final void start( int task )
	{
		this.task = task;
		gauge.setValue( 0 );
		mode = 0;
		startThread();
	}

	/** Opens a menu screen, which slides in from the right. */
	final void open( int screen )
	{
		this.screen = screen;
		selection = 0;
		// Continue only while a game is kept; Sound and Vibration only where the MIDlet asks
		int[] all = screen == MAIN ? new int[] { settings.keptGame != null ? 37 : -1, 38, 39, 40, 41 }
		                           : new int[] { settings.soundOption ? 42 : -1, settings.vibraOption ? 43 : -1, 44 };
		int count = 0;
		for ( int ix = 0; ix < all.length; ix++ )
			if ( all[ ix ] != -1 )
				count++;
		entries = new int[ count ];
		count = 0;
		for ( int ix = 0; ix < all.length; ix++ )
			if ( all[ ix ] != -1 )
				entries[ count++ ] = all[ ix ];
		String title = texts[ screen == MAIN ? 47 : screen == SETTINGS ? 40 : 39 ];
		int width = settings.textFont.stringWidth( title );
		titleInfo = new Object[] { null, title, new int[] { 0, width, ( getWidth() - width ) / 2 } };
		offsetX = getWidth();
		mode = 1;
		startThread();
	}

	private void startThread()
	{
		if ( menuThread == null || !menuThread.isAlive() )
		{
			menuThread = new Thread( this );
			menuThread.start();
		}
	}

	/** Loading and menu thread: runs tasks in mode 0 and slides the menu in mode 1. */
	public void run()
	{
		while ( mode != 2 )
		{
			if ( mode == 0 )
			{
				doTask();
			}
			else
			{
				offsetX = offsetX * 2 / 3;
				frameDrawPending = true;
				repaint();
				try
				{
					Thread.sleep( offsetX == 0 ? 300 : 40 );
					while ( frameDrawPending && mode == 1 )
						Thread.sleep( 20 );
				}
				catch ( InterruptedException e )
				{ }
			}
		}
	}

	private void doTask()
	{
		if ( task == START )
		{
			settings.textFont = Font.getFont( settings.font.getFace(), Font.STYLE_BOLD, settings.font.getSize() );
			settings.fontHeight = settings.font.getHeight();
			settings.lineGap = 2;
			settings.lineHeight = settings.textFont.getHeight() + 4;
			settings.lineSpacing = 4;
			settings.loadRecords();
			loadTexts();
			gauge.setValue( 20 );
			loadSounds( gauge );
			gauge.setValue( 60 );
			settings.loadScore( gauge );
			gauge.setValue( 100 );
			open( MAIN );
		}
		else if ( task == LEAVE )
		{
			synchronized ( this )
			{
				settings.keptGame = saveState( gauge );
			}
			releaseImages();
			open( MAIN );
		}
		else
		{
			// the game on show is no longer kept; a kept game that does not load is dropped
			byte[] kept = settings.keptGame;
			settings.keptGame = null;
			try
			{
				if ( task == NEW_GAME )
					resetAndFinish( 0, gauge );
				else
					loadState( kept, gauge );
				mode = 2;
				showNotify();
			}
			catch ( Exception e )
			{
				open( MAIN );
			}
		}
	}

	/** Reads the current language: its name, digit map, separator, then one text a line. */
	private void loadTexts()
	{
		try
		{
			String[] lines = split( new String( readStream( getClass().getResourceAsStream( "/lang" + settings.languageId + ".txt" ) ), "UTF-8" ), '\n' );
			languageName = lines[ 0 ];
			settings.digitMap = lines[ 1 ];
			settings.separator = replace( lines[ 2 ], "\\n", "\n" );
			texts = new String[ lines.length - 3 ];
			System.arraycopy( lines, 3, texts, 0, texts.length );
		}
		catch ( Exception e )
		{
			// a language that is not there falls back to the first
			settings.languageId = 0;
			loadTexts();
		}
	}

	public void paint( Graphics g )
	{
		if ( mode == 0 )
		{
			settings.drawProgress( g, gauge.getValue() );
		}
		else if ( screen == SCORES )
		{
			settings.drawMenu( g );
		}
		else
		{
			g.setColor( settings.backgroundColor );
			g.fillRect( 0, 0, getWidth(), getHeight() );
			int[] layout = (int[]) titleInfo[ 2 ];
			drawText( g, (String) titleInfo[ 1 ], settings.textFont, offsetX + layout[ 2 ] + layout[ 0 ], offsetY, Graphics.TOP | Graphics.LEFT );
			int top = offsetY + ( getHeight() - settings.lineHeight * entries.length - settings.lineSpacing * ( entries.length - 1 ) ) / 2;
			for ( int ix = 0; ix < entries.length; ix++ )
			{
				String entry = texts[ entries[ ix ] ];
				if ( entries[ ix ] == 42 || entries[ ix ] == 43 )
					entry = replace( entry, texts[ 0 ], ( entries[ ix ] == 42 ? settings.soundOn : settings.vibraOn ) ? texts[ 45 ] : texts[ 46 ] );
				if ( entries[ ix ] == 44 )
					entry = replace( entry, texts[ 0 ], languageName );
				drawText( g, entry, settings.textFont, offsetX + getWidth() / 2, top, Graphics.TOP | Graphics.HCENTER,
				          ix == selection ? settings.highlightColor : settings.textColor );
				top += settings.lineHeight + settings.lineSpacing;
			}
		}
		frameDrawPending = false;
	}

	/**
	 * In game mode the first key after a pause starts the game again and optionsKey leaves it for
	 * the menu. On menu screens up and down move, fire or the left soft key chooses and the right
	 * soft key goes back; any key leaves the high scores.
	 */
	public void keyPressed( int keyCode )
	{
		if ( mode == 2 )
		{
			if ( paused )
			{
				// cleared once the game has passed over this key
				Display.getDisplay( settings ).callSerially( new Runnable()
				{
					public void run()
					{
						paused = false;
						showNotify();
					}
				} );
			}
			else if ( keyCode == optionsKey && isGameActive() )
			{
				mode = 0;
				hideNotify();
				start( LEAVE );
			}
		}
		else if ( mode == 1 )
		{
			if ( screen == SCORES )
			{
				settings.highlightIndex = -1;
				open( MAIN );
			}
			else if ( keyCode == -7 )
			{
				if ( screen == SETTINGS )
					open( MAIN );
			}
			else if ( keyCode == -6 || getGameAction( keyCode ) == FIRE )
			{
				choose( entries[ selection ] );
			}
			else if ( getGameAction( keyCode ) == UP )
				selection = ( selection + entries.length - 1 ) % entries.length;
			else if ( getGameAction( keyCode ) == DOWN )
				selection = ( selection + 1 ) % entries.length;
			repaint();
		}
	}

	private void choose( int entry )
	{
		if ( entry == 37 )
			start( CONTINUE );
		else if ( entry == 38 )
			start( NEW_GAME );
		else if ( entry == 39 )
			open( SCORES );
		else if ( entry == 40 )
			open( SETTINGS );
		else if ( entry == 41 )
		{
			settings.destroyApp( true );
			settings.notifyDestroyed();
		}
		else if ( entry == 42 )
			settings.soundOn = !settings.soundOn;
		else if ( entry == 43 )
			settings.vibraOn = !settings.vibraOn;
		else if ( entry == 44 )
		{
			settings.languageId++;
			loadTexts();
			open( SETTINGS );
			selection = entries.length - 1;
		}
	}

	/** Draws text line by line, fontHeight + lineGap apart, in the text colour. */
	public final void drawText( Graphics g, String text, Font font, int x, int y, int anchor )
	{
		drawText( g, text, font, x, y, anchor, settings.textColor );
	}

	private void drawText( Graphics g, String text, Font font, int x, int y, int anchor, int color )
	{
		g.setColor( color );
		g.setFont( font );
		String[] lines = split( text, '\n' );
		for ( int ix = 0; ix < lines.length; ix++ )
			g.drawString( lines[ ix ], x, y + ix * ( settings.fontHeight + settings.lineGap ), anchor );
	}

	/** Breaks text at spaces into lines no wider than width, joined by \n. */
	public final String wrapText( String text, int width )
	{
		StringBuffer out = new StringBuffer();
		String[] lines = split( text, '\n' );
		for ( int ix = 0; ix < lines.length; ix++ )
		{
			String[] words = split( lines[ ix ], ' ' );
			String line = words[ 0 ];
			for ( int jx = 1; jx < words.length; jx++ )
			{
				if ( settings.font.stringWidth( line + " " + words[ jx ] ) > width )
				{
					out.append( line ).append( '\n' );
					line = words[ jx ];
				}
				else
					line = line + " " + words[ jx ];
			}
			out.append( line );
			if ( ix < lines.length - 1 )
				out.append( '\n' );
		}
		return out.toString();
	}

	/** The width of the widest line. */
	public final int textWidth( String text )
	{
		String[] lines = split( text, '\n' );
		int width = 0;
		for ( int ix = 0; ix < lines.length; ix++ )
			width = Math.max( width, settings.font.stringWidth( lines[ ix ] ) );
		return width;
	}

	/** The height drawText gives the text. */
	public final int textHeight( String text )
	{
		int lines = split( text, '\n' ).length;
		return lines * settings.fontHeight + ( lines - 1 ) * settings.lineGap;
	}

	private static String[] split( String text, char c )
	{
		Vector parts = new Vector();
		int start = 0;
		for ( int ix = text.indexOf( c ); ix != -1; ix = text.indexOf( c, start ) )
		{
			parts.addElement( text.substring( start, ix ) );
			start = ix + 1;
		}
		parts.addElement( text.substring( start ) );
		String[] result = new String[ parts.size() ];
		parts.copyInto( result );
		return result;
	}

	public final String replace( String text, String token, String value )
	{
		StringBuffer out = new StringBuffer();
		int start = 0;
		for ( int ix = text.indexOf( token ); ix != -1; ix = text.indexOf( token, start ) )
		{
			out.append( text.substring( start, ix ) ).append( value );
			start = ix + token.length();
		}
		return out.append( text.substring( start ) ).toString();
	}

	/** Writes the digits 0-9 as the language's, digitMap holding them in that order. */
	public final String convertDigits( String text, String digitMap )
	{
		StringBuffer out = new StringBuffer( text );
		for ( int ix = 0; ix < out.length(); ix++ )
			if ( out.charAt( ix ) >= '0' && out.charAt( ix ) <= '9' )
				out.setCharAt( ix, digitMap.charAt( out.charAt( ix ) - '0' ) );
		return out.toString();
	}

	/** 0..n-1 */
	public final int random( int n )
	{
		return rnd.nextInt( n );
	}

	public final byte[] readStream( InputStream is ) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[ 512 ];
		for ( int n = is.read( buffer ); n != -1; n = is.read( buffer ) )
			out.write( buffer, 0, n );
		is.close();
		return out.toByteArray();
	}

	/**
	 * Makes an Image of a .bsi sheet: bytes 0-1 the length of the rest of the header, 2-3 width,
	 * 4-5 height, 7 the palette entry count, 8.. the palette as RGB, then a palette index a pixel.
	 */
	public final Image createImage( byte[] bsi )
	{
		int header = ( ( bsi[ 0 ] & 255 ) << 8 | ( bsi[ 1 ] & 255 ) ) + 2;
		int width = ( bsi[ 2 ] & 255 ) << 8 | ( bsi[ 3 ] & 255 );
		int height = ( bsi[ 4 ] & 255 ) << 8 | ( bsi[ 5 ] & 255 );
		int[] argb = new int[ width * height ];
		for ( int ix = 0; ix < argb.length; ix++ )
		{
			int p = 8 + 3 * ( bsi[ header + ix ] & 255 );
			argb[ ix ] = 0xff000000 | ( bsi[ p ] & 255 ) << 16 | ( bsi[ p + 1 ] & 255 ) << 8 | ( bsi[ p + 2 ] & 255 );
		}
		return Image.createRGBImage( argb, width, height, false );
	}

	/** Plays a com.nokia.mid.sound.Sound once when sound is on; null is skipped. */
	public final void playSound( Object sound )
	{
		if ( settings.soundOn && sound != null )
			( (Sound) sound ).play( 1 );
	}

	/** Vibrates when vibration is on; MIDP takes no strength. */
	public final void vibrate( int strength, int ms )
	{
		if ( settings.vibraOn )
			Display.getDisplay( settings ).vibrate( ms );
	}

	/** Registers a code by its letters, kept as keypad digits (abc=2 ... wxyz=9). */
	public final void addCheat( String code )
	{
		StringBuffer digits = new StringBuffer();
		for ( int ix = 0; ix < code.length(); ix++ )
			digits.append( "22233344455566677778889999".charAt( code.charAt( ix ) - 'a' ) );
		cheats.addElement( digits.toString() );
		cheatProgress = new int[ cheats.size() ];
	}

	/**
	 * Returns the index of the code that this key completes, else -1. A key that does not go on
	 * with a code starts that code afresh.
	 */
	public final int checkCheat( int keyCode )
	{
		int found = -1;
		for ( int ix = 0; ix < cheatProgress.length; ix++ )
		{
			String code = (String) cheats.elementAt( ix );
			if ( code.charAt( cheatProgress[ ix ] ) != keyCode )
				cheatProgress[ ix ] = 0;
			if ( code.charAt( cheatProgress[ ix ] ) == keyCode )
				cheatProgress[ ix ]++;
			if ( cheatProgress[ ix ] == code.length() )
			{
				cheatProgress[ ix ] = 0;
				found = ix;
			}
		}
		return found;
	}
}
