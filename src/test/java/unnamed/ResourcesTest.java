/*
 * Loads the bundled /data resource into a byte array and checks that
 * BrowserScreen.findPropertyValue reads three start-up properties straight from those bytes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import org.junit.Test;

public class ResourcesTest {
    @Test
    public void dataHoldsTheStartProperties() throws Exception {
        InputStream in = getClass().getResourceAsStream("/data");
        byte[] data = ByteReader.readAll(in, -1, 1024);
        // Closing the stream here is fine because the lookups below use only the copied bytes.
        in.close();
        assertEquals("0", BrowserScreen.findPropertyValue("m_ch", data));
        assertEquals("GJ", BrowserScreen.findPropertyValue("btype", data));
        assertEquals("WWW", BrowserScreen.findPropertyValue("bmode", data));
    }
}
