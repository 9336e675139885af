package com.bsg.bsmenu2.nokias3040;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class MenuMidlet extends MIDlet implements CommandListener
{
	public MenuCanvas menuCanvas;
	/** Font of running text; a subclass constructor may replace it before start-up. */
	public Font       font;
	public Font       textFont;
	public int        lineHeight;
	public int        lineSpacing;
	public int        fontHeight;
	public int        lineGap;
	public int        highlightColor;
	public int        backgroundColor;
	/** The high-score table, best first; values are banks in cents. */
	public String[]   entryNames = { "---", "---", "---" };
	public int[]      entryValues = new int[ 3 ];
	/** The entry that blinks on the high-score screen, -1 for none. */
	public int        highlightIndex = -1;
	public int        blinkState;
	public Object     jackpotSound;
	public int        languageId;
	public String     digitMap;
	public String     separator;

	boolean           soundOption;
	boolean           vibraOption;
	boolean           soundOn = true;
	boolean           vibraOn = true;
	int               textColor;
	/** The state of a game that was left for the menu, null when there is none to continue. */
	byte[]            keptGame;
	private boolean   started;
	private TextBox   nameBox;

	public MenuMidlet( MenuCanvas canvas, boolean soundOption, boolean vibraOption, int[] colors )
	{
		menuCanvas = canvas;
		canvas.settings = this;
		canvas.listener = this;
		this.soundOption = soundOption;
		this.vibraOption = vibraOption;
		textColor = colors[ 0 ];
		backgroundColor = colors[ 1 ];
		font = Font.getDefaultFont();
	}

	public abstract void loadScore( Gauge gauge );

	public abstract void drawProgress( Graphics g, int percent );

	public abstract void drawMenu( Graphics g );

	protected void startApp()
	{
		// the first start shows the loading screen; a resumed MIDlet keeps what is on show
		if ( !started )
		{
			started = true;
			Display.getDisplay( this ).setCurrent( menuCanvas );
			menuCanvas.start( MenuCanvas.START );
		}
	}

	protected void pauseApp()
	{
		if ( menuCanvas.mode == 2 )
			menuCanvas.paused = true;
	}

	/** Keeps the settings, the high scores and a game in progress in records. */
	public void destroyApp( boolean unconditional )
	{
		if ( menuCanvas.mode == 2 && menuCanvas.isGameActive() )
		{
			synchronized ( menuCanvas )
			{
				keptGame = menuCanvas.saveState( new Gauge( null, false, 100, 0 ) );
			}
		}
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );
			dos.writeInt( languageId );
			dos.writeBoolean( soundOn );
			dos.writeBoolean( vibraOn );
			saveRecord( "settings", baos.toByteArray() );
			baos.reset();
			for ( int ix = 0; ix < entryValues.length; ix++ )
			{
				dos.writeUTF( entryNames[ ix ] );
				dos.writeInt( entryValues[ ix ] );
			}
			saveRecord( "scores", baos.toByteArray() );
		}
		catch ( IOException e )
		{ }
		saveRecord( "game", keptGame == null ? new byte[ 0 ] : keptGame );
	}

	/** Reads what destroyApp kept; a missing or short record leaves the defaults. */
	final void loadRecords()
	{
		try
		{
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream( loadRecord( "settings" ) ) );
			int language = dis.readInt();
			boolean sound = dis.readBoolean();
			vibraOn = dis.readBoolean();
			soundOn = sound;
			languageId = language;
		}
		catch ( Exception e )
		{ }
		try
		{
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream( loadRecord( "scores" ) ) );
			String[] names = new String[ entryNames.length ];
			int[] values = new int[ entryValues.length ];
			for ( int ix = 0; ix < values.length; ix++ )
			{
				names[ ix ] = dis.readUTF();
				values[ ix ] = dis.readInt();
			}
			entryNames = names;
			entryValues = values;
		}
		catch ( Exception e )
		{ }
		keptGame = loadRecord( "game" );
		if ( keptGame != null && keptGame.length == 0 )
			keptGame = null;
	}

	/** Returns the record kept under name, or null when there is none. */
	public final byte[] loadRecord( String name )
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore( name, false );
			byte[] bytes = rs.getRecord( 1 );
			rs.closeRecordStore();
			return bytes;
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	public final void saveRecord( String name, byte[] bytes )
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore( name, true );
			if ( rs.getNumRecords() == 0 )
				rs.addRecord( bytes, 0, bytes.length );
			else
				rs.setRecord( 1, bytes, 0, bytes.length );
			rs.closeRecordStore();
		}
		catch ( Exception e )
		{ }
	}

	/**
	 * The game's exitCommand ends the game: a bank that beats the lowest high score asks for a name,
	 * else the main menu opens. The OK of the name box puts the entry in at its place.
	 */
	public void commandAction( Command c, Displayable d )
	{
		if ( c == menuCanvas.exitCommand )
		{
			menuCanvas.mode = 1;
			menuCanvas.releaseImages();
			keptGame = null;
			if ( menuCanvas.bank > entryValues[ entryValues.length - 1 ] )
			{
				// texts 48 and 49: the name prompt and OK
				nameBox = new TextBox( menuCanvas.texts[ 48 ], "", 12, TextField.ANY );
				nameBox.addCommand( new Command( menuCanvas.texts[ 49 ], Command.OK, 1 ) );
				nameBox.setCommandListener( this );
				Display.getDisplay( this ).setCurrent( nameBox );
			}
			else
				menuCanvas.open( MenuCanvas.MAIN );
		}
		else if ( nameBox.getString().length() > 0 )
		{
			int ix = entryValues.length - 1;
			for ( ; ix > 0 && menuCanvas.bank > entryValues[ ix - 1 ]; ix-- )
			{
				entryNames[ ix ] = entryNames[ ix - 1 ];
				entryValues[ ix ] = entryValues[ ix - 1 ];
			}
			entryNames[ ix ] = nameBox.getString();
			entryValues[ ix ] = menuCanvas.bank;
			highlightIndex = ix;
			menuCanvas.playSound( jackpotSound );
			menuCanvas.open( MenuCanvas.SCORES );
			Display.getDisplay( this ).setCurrent( menuCanvas );
		}
	}
}
