package bratatix.uutemplates.model.fonts.test;

import junit.framework.TestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import bratatix.uutemplates.model.fonts.TFont;

/**
 * Test case for TFont
 */
public class TFontTest extends TestCase
{
	/**
	 * Method used to initialize each test case
	 * 
	 * @throws Exception
	 *             If an error occurs during the test case initialization.
	 */
	@Override
	@Before
	public void setUp() throws Exception {
	}

	/**
	 * Method used to clean the environment after the tests
	 * 
	 * @throws Exception
	 *             If an error occurs during the cleaning process.
	 */
	@Override
	@After
	public void tearDown() throws Exception {
	}
	
    /**
    * Test that drawing a mixed half-width and full-width text produces a bitmap
    */
    @Test
    public void testValidateFile() 
    {   	
    	// The text mixes half-width and full-width characters, so both glyph tables are read.
    	TFont tfont = new TFont( "KG16", "resources/KG16H.bin",  "resources/KG16Z.bin", 16, 16, 0, false );
    	byte[] data = tfont.drawText("T表A示機能S");
    	    	    	
    	// drawText returns null only on an IOException, so this checks that both resources and the
    	// SJIS charset were available.
    	assertEquals(true, data != null );
    }    
}
