/*
 * Checks how DNParser finds values in a distinguished-name string: commas and semicolons separate
 * attributes, and quoted values keep separators and escaped quotes. Absent keys, text after a
 * closing quote and unclosed quotes give null.
 */
package melvebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DNParserTest {

    @Test
    public void findsValuesAcrossSeparatorsAndQuotes() {
        DNParser p = new DNParser("CN=Ion Popescu, O=\"Firm, \\\"Best\\\"\"; SERIALNUMBER=123 , C = MD");
        assertEquals("Ion Popescu", p.get("CN"));
        assertEquals("Firm, \\\"Best\\\"", p.get("O"));
        // Spaces around the equals sign are dropped, but the space before a comma stays in the
        // value.
        assertEquals("123 ", p.get("SERIALNUMBER"));
        assertEquals("MD", p.get("C"));
    }

    @Test
    public void missingEmptyAndMalformed() {
        assertNull(new DNParser("CN=a,O=b").get("OU"));
        assertEquals("", new DNParser("O=x,CN=").get("CN"));
        assertNull(new DNParser("CN=\"a\"x,O=b").get("O"));
        assertNull(new DNParser("CN").get("CN"));
        assertNull(new DNParser("CN=\"open").get("CN"));
    }
}
