/*
 * Unit tests for the static helpers in ShareParser: extracting a listing link from shared text,
 * sorting hosts and URL schemes into categories, and pulling a UK postcode out of free text.
 */
package uk.brarevel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ShareParserTest {

    @Test
    fun findsListingUrlsInSharedText() {
        // Closing punctuation around the link is dropped, while the URL's own "#/" fragment is
        // kept.
        assertEquals(
            "https://www.rightmove.co.uk/properties/123456#/",
            ShareParser.listingUrl("See (https://www.rightmove.co.uk/properties/123456#/).")
        )
        assertEquals("http://zoopla.co.uk/new-homes/details/987", ShareParser.listingUrl("\"http://zoopla.co.uk/new-homes/details/987\""))
        // Rental detail pages do not count as listing links.
        assertNull(ShareParser.listingUrl("https://www.zoopla.co.uk/to-rent/details/987"))
        assertNull(ShareParser.listingUrl(null))
    }

    @Test
    fun tellsHostsAndSchemesApart() {
        assertTrue(ShareParser.isListingHost("WWW.Rightmove.co.uk") && ShareParser.isListingHost("zoopla.co.uk"))
        // A host merely ending in a listing domain is rejected, and so is null.
        assertFalse(ShareParser.isListingHost("notrightmove.co.uk") || ShareParser.isListingHost(null))
        assertTrue(ShareParser.isBandHost("www.tax.service.gov.uk"))
        assertFalse(ShareParser.isBandHost("tax.service.gov.uk"))
        assertTrue(ShareParser.isListingImageHost("lid.zoocdn.com"))
        assertFalse(ShareParser.isListingImageHost("www.rightmove.co.uk"))
        assertTrue(ShareParser.opensOutside("MAILTO"))
        assertFalse(ShareParser.opensOutside("intent"))
        assertTrue(ShareParser.isAuthHost("auth.placeholder.example"))
        assertTrue(ShareParser.isAuthHost("x.auth.eu-north-1.amazoncognito.com"))
        // Only one label may come before the auth domain.
        assertFalse(ShareParser.isAuthHost("a.x.auth.eu-north-1.amazoncognito.com"))
        // Scheme and host are compared without regard to case.
        assertTrue(ShareParser.isAuthCallback("Brarevel", "AUTH"))
        assertFalse(ShareParser.isAuthCallback("https", "auth"))
    }

    @Test
    fun findsPostcodes() {
        // Lower-case, unspaced input comes back upper-cased, with a space before the last three
        // characters.
        assertEquals("SW1A 1AA", ShareParser.postcode("Flat 2, London sw1a1aa"))
        // A double space inside the postcode is reduced to one.
        assertEquals("M1 1AE", ShareParser.postcode("Manchester M1  1AE, UK"))
        assertNull(ShareParser.postcode("no postcode 12345"))
    }
}
