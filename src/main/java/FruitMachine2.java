/*
 * Runs a slot-machine game through the MenuMidlet base, keeping a single int spin count between
 * runs and drawing the loading bar and the menu screen. loadScore reads the count from the
 * "FruitMachine2" record into the canvas, and destroyApp writes it back before the base shutdown.
 * drawProgress and drawMenu paint the whole canvas on each call, and drawMenu shares blinkState
 * across calls to time the highlight blink.
 */
import com.bsg.bsmenu2.nokias3040.MenuMidlet;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FruitMachine2 extends MenuMidlet
{
	public FruitMachine2()
	{
		// The canvas is created before the width test below, since the font choice reads
		// menuCanvas.getWidth().
		super( new SlotMachineCanvas(), true, true, new int[] { 0xffffff, 0x000000 });
		// narrow screens get the small font
		if ( menuCanvas.getWidth() < 150 )
			font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		highlightColor = 0xffff00;
	}
	
	public final void loadScore( Gauge gauge )
	{
		try
		{
			// Any exception here, such as the record failing to load or holding too few bytes, is
			// swallowed and leaves spinCount at its prior value.
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream( loadRecord( "FruitMachine2" ) ) );
			( (SlotMachineCanvas) menuCanvas ).spinCount = dis.readInt();
			dis.close();
		}
		catch ( Exception e )
		{ }
	}
	
	public final void destroyApp( boolean unconditional )
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );
			dos.writeInt( ( (SlotMachineCanvas) menuCanvas ).spinCount );
			// The count is serialised as exactly four bytes, which matches the single readInt in
			// loadScore.
			saveRecord( "FruitMachine2", baos.toByteArray() );
			dos.close();
		}
		catch ( Exception e )
		{ }
		// The save runs first so the count is stored even when the base shutdown ends the app.
		super.destroyApp( unconditional );
	}
	
	public final void drawProgress( Graphics g, int p )
	{
		g.setColor( 0 );
		g.fillRect( 0, 0, menuCanvas.getWidth(), menuCanvas.getHeight() );
		int fromColor = 0xff0000;
		int toColor = 0x000000;
		int w = menuCanvas.getWidth() - 5;
		// Scales the percentage to 0..256 in fixed point, e.g. p=50 gives 12800/100=128, so w2 =
		// w*128>>8 = w/2, and p=100 fills all of w.
		int p1 = p << 8;
		p1 /= 100;
		int w2 = w * p1;
		w2 >>= 8;
		int h = menuCanvas.getHeight() / 10;
		// With w five pixels narrower than the screen, this leaves a margin of two pixels on the
		// left.
		int x = ( menuCanvas.getWidth() - w ) / 2;
		int y = ( menuCanvas.getHeight() - h ) / 2;
		int strtR = ( ( fromColor >> 16 ) & 0xff );
		int strtG = ( ( fromColor >> 8 ) & 0xff );
		int strtB = ( ( fromColor >> 0 ) & 0xff );
		int endR = ( ( toColor >> 16 ) & 0xff );
		int endG = ( ( toColor >> 8 ) & 0xff );
		int endB = ( ( toColor >> 0 ) & 0xff );
		for ( int ix = 0; ix < w2; ix++ )
		{
			// t runs 0..255 across the bar, fading from red (fromColor) toward black (toColor).
			int t = ix << 8;
			t /= w;
			g.setColor( strtR + ( ( endR - strtR ) * t >> 8 ),
			            strtG + ( ( endG - strtG ) * t >> 8 ),
			            strtB + ( ( endB - strtB ) * t >> 8 ) );
			g.drawLine( x + ix, y, x + ix, y + h );
		}
	}
	
	public final void drawMenu( Graphics g )
	{
		g.setColor( backgroundColor );
		g.fillRect( 0, 0, menuCanvas.getWidth(), menuCanvas.getHeight() );
		if ( menuCanvas.titleInfo[ 0 ] != null )
		{
			g.drawImage( (Image) menuCanvas.titleInfo[ 0 ],
			             menuCanvas.getWidth() / 2,
			             menuCanvas.getHeight() / 2,
			             Graphics.VCENTER | Graphics.HCENTER );
		}
		DirectGraphics dg = DirectUtils.getDirectGraphics( g );
		// Sets a translucent black that the next fillRect lays over the title image to darken it.
		dg.setARGBColor( 0x9f000000 );
		g.fillRect( 0, 0, menuCanvas.getWidth(), menuCanvas.getHeight() );
		menuCanvas.drawText( g, ( (String) menuCanvas.titleInfo[ 1 ] ), textFont, menuCanvas.offsetX
		            + ( (int[]) menuCanvas.titleInfo[ 2 ] )[ 2 ]
		            + ( (int[]) menuCanvas.titleInfo[ 2 ] )[ 0 ], menuCanvas.offsetY, Graphics.TOP
		        | Graphics.LEFT );
		int top = menuCanvas.offsetY;
		// Centres the block of entries vertically, e.g. height 208, lineHeight 20, five entries
		// and spacing 4 give (208-100-16)/2 = 46.
		top += ( menuCanvas.getHeight()
		         - ( lineHeight
		             * entryValues.length )
		         - ( lineSpacing
		             * ( entryValues.length
		                 - 1 ) )
		       ) / 2;
		for ( int ix = 0; ix < entryValues.length; ix++ )
		{
			// the highlighted entry blinks while the menu is at rest
			if ( ( ix != highlightIndex )
			     || ( ( menuCanvas.offsetX == 0 )
			          && ( menuCanvas.offsetY == 0 )
			          && ( blinkState == 1 )
			        )
			   )
			{
				menuCanvas.drawText( g, entryNames[ ix ], textFont, menuCanvas.offsetX + ( menuCanvas.getWidth() / 4 ), top, Graphics.TOP | Graphics.HCENTER );
				menuCanvas.drawText( g, ( (SlotMachineCanvas) menuCanvas ).formatCents( entryValues[ ix ] ), textFont, menuCanvas.offsetX
				            + menuCanvas.getWidth() - ( menuCanvas.getWidth() / 4 ), top, Graphics.TOP | Graphics.HCENTER );
			}
			top += ( lineHeight + lineSpacing );
		}
		// The toggle happens only at rest, so the highlighted entry shows on every other frame and
		// stays hidden while the menu is scrolling.
		if ( ( menuCanvas.offsetX == 0 ) && ( menuCanvas.offsetY == 0 ) )
			blinkState ^= 1;
	}
}
