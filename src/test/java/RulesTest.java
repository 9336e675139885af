/*
 * Calls three MenuCanvas helpers directly: line wrapping against the font width, the money form of
 * cent amounts, and the key-by-key cheat code matcher.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The text, money and cheat rules of MenuCanvas that the game rests on. */
public class RulesTest extends EmulatorTest
{
	@Test
	public void wrappedLinesAreNeverWiderThanTheWidth()
	{
		String text = "Hold reels with * 0 #, then press 3 to spin";
		String wrapped = canvas.wrapText( text, 60 );
		assertTrue( wrapped.indexOf( '\n' ) > 0 );
		for ( String line : wrapped.split( "\n" ) )
			assertTrue( line, midlet.font.stringWidth( line ) <= 60 );
		// Wrapping only turns spaces into line breaks, so swapping them back restores the text.
		assertEquals( text, wrapped.replace( '\n', ' ' ) );
	}

	@Test
	public void moneyFormOfAmountsUnderOneUnitAndOfWholeUnits()
	{
		assertEquals( "£0.20", canvas.formatCents( 20 ) );
		assertEquals( "£12.00", canvas.formatCents( 1200 ) );
	}

	@Test
	public void aCodeBrokenMidwayStartsAfresh()
	{
		String broken = "2551" + "9467";
		for ( int ix = 0; ix < broken.length(); ix++ )
			assertEquals( -1, canvas.checkCheat( broken.charAt( ix ) ) );
		String allwins = "2559467";
		for ( int ix = 0; ix < allwins.length() - 1; ix++ )
			assertEquals( -1, canvas.checkCheat( allwins.charAt( ix ) ) );
		assertEquals( 0, canvas.checkCheat( '7' ) );
	}
}
