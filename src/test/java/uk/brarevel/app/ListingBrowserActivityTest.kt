/*
 * Robolectric tests drive the in-app browser activity through its WebView clients, toolbar, add
 * button and dialogs, and check the JSON result it returns. Page reading is simulated: the test
 * captures the script the activity passed to the WebView and runs it with HtmlUnit against a mock
 * page served at a chosen URL. The captured callback then gets the result, quoted the way WebView
 * would return it. Two modes are covered: browsing the listing sites to add or attach a listing,
 * and the band mode, which fills a postcode into the council tax search and reads the band for one
 * given address.
 */
package uk.brarevel.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import org.htmlunit.MockWebConnection
import org.htmlunit.WebClient
import org.htmlunit.html.HtmlPage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import uk.brarevel.app.ListingBrowserActivity.Companion.BAND_SEARCH_URL
import uk.brarevel.app.ListingBrowserActivity.Companion.EXTRA_ADDRESS
import uk.brarevel.app.ListingBrowserActivity.Companion.EXTRA_ATTACH
import uk.brarevel.app.ListingBrowserActivity.Companion.EXTRA_BAND
import uk.brarevel.app.ListingBrowserActivity.Companion.EXTRA_LISTING
import uk.brarevel.app.ListingBrowserActivity.Companion.EXTRA_MODE
import uk.brarevel.app.ListingBrowserActivity.Companion.EXTRA_POSTCODE
import uk.brarevel.app.ListingBrowserActivity.Companion.EXTRA_URL
import uk.brarevel.app.ListingBrowserActivity.Companion.MODE_BAND
import uk.brarevel.app.ListingBrowserActivity.Companion.RIGHTMOVE_HOME
import uk.brarevel.app.ListingBrowserActivity.Companion.ZOOPLA_HOME

@RunWith(RobolectricTestRunner::class)
class ListingBrowserActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so its WebView has loaded its
     * first URL before any assertion.
     */
    private fun launch(intent: Intent = Intent()) =
        Robolectric.buildActivity(ListingBrowserActivity::class.java, intent).setup().get()

    /**
     * Starts band mode on the search page with a fixed postcode and the address whose band should
     * be read; an empty address suits tests that never read a band.
     */
    private fun launchBand(address: String) = launch(
        Intent().putExtra(EXTRA_MODE, MODE_BAND).putExtra(EXTRA_URL, BAND_SEARCH_URL)
            .putExtra(EXTRA_POSTCODE, "SW1A 1AA").putExtra(EXTRA_ADDRESS, address),
    )

    private val Activity.web get() = findViewById<WebView>(R.id.web)
    private val Activity.toolbar get() = findViewById<MaterialToolbar>(R.id.toolbar)
    private val Activity.fab get() = findViewById<MaterialButton>(R.id.fab)

    /**
     * Calls the activity's own shouldOverrideUrlLoading with a hand-built request. A true result
     * means the activity handled the URL itself, and false lets the WebView load it.
     */
    private fun Activity.navigate(url: String, mainFrame: Boolean = true, gesture: Boolean = false) =
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = gesture
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    /**
     * Taps the add button, runs what the activity asked the WebView to evaluate in [html] served
     * at [url] (HtmlUnit), and hands its value to the callback, JSON-encoded as WebView does.
     */
    private fun Activity.read(url: String, html: String) {
        // The click is what makes the activity call evaluateJavascript, so lastEvaluatedJavascript
        // and its callback only exist after it.
        fab.performClick()
        val web = shadowOf(web)
        WebClient().use { client ->
            client.webConnection = MockWebConnection().apply { setResponse(java.net.URL(url), html) }
            // The cast to String requires the activity's script to end in a string value; anything
            // else fails the test here instead of in the activity.
            val value = client.getPage<HtmlPage>(url).executeJavaScript(web.lastEvaluatedJavascript).javaScriptResult
            // WebView hands evaluateJavascript results back as JSON, so a string arrives quoted
            // and escaped; JSONObject.quote reproduces that before the activity parses it.
            web.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(value as String))
        }
    }

    /**
     * The !! fails the test at once when the activity finished OK without the expected extra.
     */
    private fun Activity.result(extra: String): String {
        assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
        return shadowOf(this).resultIntent.getStringExtra(extra)!!
    }

    @Test
    fun browsesTheListingSites() {
        val a = launch()
        val web = shadowOf(a.web)
        assertEquals(RIGHTMOVE_HOME, web.lastLoadedUrl)
        a.findViewById<View>(R.id.site_zoopla).performClick()
        assertEquals(ZOOPLA_HOME, web.lastLoadedUrl)
        a.findViewById<View>(R.id.site_rightmove).performClick()
        assertEquals(RIGHTMOVE_HOME, web.lastLoadedUrl)
        // Progress below 100 shows the bar and 100 hides it.
        web.webChromeClient.onProgressChanged(a.web, 40)
        assertTrue(a.findViewById<View>(R.id.progress).isShown)
        web.webChromeClient.onProgressChanged(a.web, 100)
        assertFalse(a.findViewById<View>(R.id.progress).isShown)
        web.webChromeClient.onReceivedTitle(a.web, "Rightmove")
        // The subtitle shows the current host, not the page title passed in just before.
        assertEquals("www.rightmove.co.uk", a.toolbar.subtitle)
        // The toolbar's only ImageButton is its navigation icon, and tapping it finishes the
        // activity.
        a.toolbar.children.filterIsInstance<ImageButton>().single().performClick()
        assertTrue(a.isFinishing)
        // An EXTRA_URL replaces the home page as the first page loaded.
        assertEquals(LISTING, shadowOf(launch(Intent().putExtra(EXTRA_URL, LISTING)).web).lastLoadedUrl)
    }

    @Test
    fun keepsNavigationOnTheSite() {
        val a = launch()
        // False means the WebView loads the page itself, so moving to the other listing site stays
        // in the browser.
        assertFalse(a.navigate("https://www.zoopla.co.uk/for-sale/"))
        // Sub-frame requests to other hosts are not intercepted.
        assertFalse(a.navigate("https://ads.example.com/", mainFrame = false))
        // A main-frame page on an unknown host is blocked (true) and, as the next line checks,
        // nothing is started in its place.
        assertTrue(a.navigate("https://agent.example.com/"))
        assertNull(shadowOf(a).nextStartedActivity)
        // A tel: link tapped by the user is handed to the system as an ACTION_VIEW intent.
        assertTrue(a.navigate("tel:01234567890", gesture = true))
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("tel:01234567890", view.dataString)

        val b = launchBand("")
        // In band mode the band search site loads, while a listing page is blocked.
        assertFalse(b.navigate(BAND_SEARCH_URL))
        assertTrue(b.navigate(LISTING))
    }

    @Test
    fun showsWhetherAListingIsOnScreen() {
        val a = launch(Intent().putExtra(EXTRA_URL, LISTING))
        assertEquals(a.getString(R.string.plus_brarevel_listing), a.fab.text)
        assertEquals(1f, a.fab.alpha)
        // The label and opacity follow the page actually shown: the home page dims the button to
        // 0.6 and drops the listing wording, and a listing URL in history restores it.
        shadowOf(a.web).webViewClient.onPageFinished(a.web, RIGHTMOVE_HOME)
        assertEquals(a.getString(R.string.plus_brarevel), a.fab.text)
        assertEquals(0.6f, a.fab.alpha)
        shadowOf(a.web).webViewClient.doUpdateVisitedHistory(a.web, LISTING, false)
        assertEquals(a.getString(R.string.plus_brarevel_listing), a.fab.text)
    }

    @Test
    fun addsTheListingOnScreen() {
        // One pass types a house number, the other cancels the dialog. The typed value has 49
        // characters once trimmed ("12A " plus 45 x). The expected value keeps the first 40 ("12A
        // " plus 36 x), so it is trimmed and then cut, not cut and then trimmed.
        for (typed in listOf(" 12A ${"x".repeat(45)} ", null)) {
            val a = launch(Intent().putExtra(EXTRA_URL, LISTING))
            a.read(LISTING, LISTING_PAGE)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            if (typed == null) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            } else {
                // The house number dialog holds exactly one EditText; single() fails if that
                // changes.
                dialog.window!!.decorView.getFocusables(View.FOCUS_DOWN).filterIsInstance<EditText>().single().setText(typed)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            }
            // Runs work posted to the main looper after the button click, so the result is set
            // before it is read.
            shadowOf(Looper.getMainLooper()).idle()
            val listing = JSONObject(a.result(EXTRA_LISTING))
            assertEquals(LISTING, listing.getString("url"))
            assertEquals("3 bed house, Acacia Avenue, London", listing.getString("address"))
            assertEquals("£450,000", listing.getString("price"))
            // opt returns null for a missing key, so cancelling must leave houseNo out of the JSON
            // entirely.
            assertEquals(typed?.let { "12A ${"x".repeat(36)}" }, listing.opt("houseNo"))
        }
    }

    @Test
    fun attachesAListing() {
        val a = launch(Intent().putExtra(EXTRA_ATTACH, true).putExtra(EXTRA_URL, LISTING))
        assertEquals(a.getString(R.string.attach_title), a.toolbar.title)
        a.read(LISTING, LISTING_PAGE)
        val listing = JSONObject(a.result(EXTRA_LISTING))
        // Attach mode marks its result with attach true, on top of the usual fields.
        assertTrue(listing.getBoolean("attach"))
        assertEquals("3 bed house, Acacia Avenue, London", listing.getString("address"))
    }

    @Test
    fun listingReaderAsksForAListingWithItsAddress() {
        val a = launch(Intent().putExtra(EXTRA_ATTACH, true))
        a.read(RIGHTMOVE_HOME, LISTING_PAGE)
        // Reading a page that is not a listing URL only shows a toast and returns no result.
        assertEquals(a.getString(R.string.open_a_listing), ShadowToast.getTextOfLatestToast())
        // A listing URL without an address-bearing element is treated as still loading.
        a.read(LISTING, "<p>£450,000</p>")
        assertEquals("Wait for the listing to load, then tap again", ShadowToast.getTextOfLatestToast())
        // Without an <h1> the address is og:title's; a price the page lacks is left out.
        a.read("https://www.zoopla.co.uk/for-sale/details/654321/", """<meta property="og:title" content="Flat, Elm Road">""")
        val listing = JSONObject(a.result(EXTRA_LISTING))
        assertEquals("Flat, Elm Road", listing.getString("address"))
        assertFalse(listing.has("price"))
    }

    @Test
    fun pastesAListingLink() {
        val a = launch()
        val clipboard = a.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("", "Look at this: $LISTING."))
        // Menu item 1 pastes a link from the clipboard. The trailing full stop in the clip is not
        // part of the URL that gets loaded.
        a.toolbar.menu.performIdentifierAction(1, 0)
        assertEquals(LISTING, shadowOf(a.web).lastLoadedUrl)
        clipboard.setPrimaryClip(ClipData.newPlainText("", "no link here"))
        a.toolbar.menu.performIdentifierAction(1, 0)
        assertEquals(a.getString(R.string.paste_none), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun checksACouncilTaxBand() {
        val b = launchBand("")
        assertEquals(b.getString(R.string.band_title), b.toolbar.title)
        // Band mode hides both site buttons and adds no menu items.
        assertFalse(b.findViewById<View>(R.id.site_rightmove).isShown || b.findViewById<View>(R.id.site_zoopla).isShown)
        assertEquals(0, b.toolbar.menu.size())
        val web = shadowOf(b.web)
        // Finishing the search page injects a script that sets the postcode input to the extra's
        // value.
        web.webViewClient.onPageFinished(b.web, BAND_SEARCH_URL)
        assertTrue(web.lastEvaluatedJavascript.contains("i.value=\"SW1A 1AA\""))
        // After another script has run, a second finish of the same page does not inject the
        // postcode again, so the filling happens only once.
        b.web.evaluateJavascript("other", null)
        web.webViewClient.onPageFinished(b.web, BAND_SEARCH_URL)
        assertEquals("other", web.lastEvaluatedJavascript)
    }

    @Test
    fun readsTheBand() {
        // The stored address differs from the row in commas, case and spacing, yet it matches "2
        // Acacia Avenue" and not "12 Acacia Avenue" in the row above. The result carries the row's
        // full text and band.
        val b = launchBand("2, acacia  Avenue")
        b.read(BAND_RESULTS, RESULTS_PAGE)
        assertEquals("""{"address":"2 Acacia Avenue, Townville, AB1 2CD","band":"C"}""", b.result(EXTRA_BAND))
    }

    @Test
    fun bandReaderAnswersOnlyForItsTarget() {
        val b = launchBand("12 Acacia Avenue")
        // The search form alone yields a toast, not a result.
        b.read(BAND_SEARCH_URL, "<form><input id='postcode'></form>")
        assertEquals("Search for the postcode first", ShadowToast.getTextOfLatestToast())
        // With the target's row renamed, no row matches and the user is told to pick one.
        b.read(BAND_RESULTS, RESULTS_PAGE.replace("12 Acacia", "14 Acacia"))
        assertEquals("Tap the address in the list", ShadowToast.getTextOfLatestToast())
        // A property's own page.
        b.read(BAND_RESULTS, "<h1>12 Acacia Avenue</h1><table><tr><th>Council Tax band</th><td>E</td></tr></table>")
        assertEquals("""{"address":"12 Acacia Avenue","band":"E"}""", b.result(EXTRA_BAND))
    }

    @Test
    fun goesBack() {
        val a = launch()
        // Two history entries let exactly one back press go back inside the WebView.
        shadowOf(a.web).pushEntryToHistory(RIGHTMOVE_HOME)
        shadowOf(a.web).pushEntryToHistory(LISTING)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        assertFalse(a.isFinishing)
        // With no earlier entry left, back finishes the activity.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    private companion object {
        const val LISTING = "https://www.rightmove.co.uk/properties/123456"
        const val BAND_RESULTS = "https://www.tax.service.gov.uk/check-council-tax-band/search-council-tax-advanced"
        /**
         * The heading's stray spaces and line break must collapse into one address line. The page
         * holds both a sale price and a monthly rent, and only the sale price is expected.
         */
        const val LISTING_PAGE = """<h1> 3 bed house,
            Acacia Avenue, London </h1><p>Guide price <b>£450,000</b></p><p>£1,950 pcm</p>"""
        /**
         * The two rows differ only by the "1" in "12", which tests that the address match does not
         * accept a mere substring.
         */
        const val RESULTS_PAGE = """<table><tr><th>Address</th><th>Band</th></tr>
            <tr><td><a href="#">12 Acacia Avenue, Townville, AB1 2CD</a></td><td>E</td></tr>
            <tr><td><a href="#">2 Acacia Avenue, Townville, AB1 2CD</a></td><td>C</td></tr></table>"""
    }
}
