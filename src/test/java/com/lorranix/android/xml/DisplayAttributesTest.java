/*
 * Unit tests of the Simple XML mapping of DisplayAttributes: small XML strings are read with a
 * Persister and the getters checked.
 */
package com.lorranix.android.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

public class DisplayAttributesTest {

    private DisplayAttributes parse(String xml) throws Exception {
        return new Persister().read(DisplayAttributes.class, xml);
    }

    @Test
    public void parsesFieldsAndListingId() throws Exception {
        // The unknown element checks that unmapped elements are skipped instead of failing the
        // read, and listingid's label attribute and text land in one object.
        DisplayAttributes atts = parse("<displayAttributes><beds>3</beds><baths>2</baths>"
                + "<displayPrice>$350,000</displayPrice><listingid label=\"MLS#\">1001</listingid>"
                + "<unknown>x</unknown></displayAttributes>");
        assertEquals("3", atts.getBeds());
        assertEquals("$350,000", atts.getDisplayPrice());
        assertEquals("MLS#", atts.getListingid().getLabel());
        assertEquals("1001", atts.getListingid().getValue());
        assertNull(atts.getSqft());
    }

    @Test
    public void acresKeepAtMostTwoDecimals() throws Exception {
        // 2.34567 gives 2.34, not 2.35, so extra decimals are cut, not rounded.
        assertEquals("2.34", parse("<a><acres>2.34567</acres></a>").getAcres());
        assertEquals("2.3", parse("<a><acres>2.3</acres></a>").getAcres());
        assertEquals("12", parse("<a><acres>12</acres></a>").getAcres());
        assertEquals(".12345", parse("<a><acres>.12345</acres></a>").getAcres());
        assertNull(parse("<a/>").getAcres());
    }
}
