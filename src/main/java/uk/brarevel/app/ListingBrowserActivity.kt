/*
 * Hosts a WebView for browsing listing sites or, in band mode, the council tax band search, and
 * returns JSON read from the page by an injected asset script as the activity result. onCreate
 * reads the mode from intent extras, wires the toolbar, the WebView clients and back handling,
 * then loads the start URL. The floating button runs readListing or readBand. The listing path may
 * pass through askHouse before done, while the band path sets EXTRA_BAND itself. The prefilled
 * flag makes the postcode fill run at most once per activity instance.
 */
package uk.brarevel.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The in-app browser. It hosts the property sites (or the council tax band
 * check), follows them as they navigate, and reads whatever page is on
 * screen with an injected script.
 */
class ListingBrowserActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var add: MaterialButton

    /**
     * Read lazily from the intent on first use in onCreate. A missing EXTRA_MODE, or any value
     * other than MODE_BAND, means listing browsing.
     */
    private val bandMode by lazy { intent.getStringExtra(EXTRA_MODE) == MODE_BAND }
    /**
     * Only changes the title and makes readListing hand the listing back flagged instead of asking
     * for a house number. Band mode wins over it, both in the title choice and in the button
     * click.
     */
    private val attachMode by lazy { intent.getBooleanExtra(EXTRA_ATTACH, false) }

    /** Whether the postcode has already been filled into the band search form. */
    private var prefilled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_listing_browser)

        val bar = findViewById<MaterialToolbar>(R.id.toolbar)
        val progress = findViewById<ProgressBar>(R.id.progress)
        val rightmove = findViewById<View>(R.id.site_rightmove)
        val zoopla = findViewById<View>(R.id.site_zoopla)
        web = findViewById(R.id.web)
        add = findViewById(R.id.fab)

        bar.setNavigationOnClickListener { finish() }
        // These home-page shortcuts are hidden in band mode.
        rightmove.setOnClickListener { web.loadUrl(RIGHTMOVE_HOME) }
        zoopla.setOnClickListener { web.loadUrl(ZOOPLA_HOME) }

        when {
            bandMode -> {
                bar.title = getString(R.string.band_title)
                rightmove.isGone = true
                zoopla.isGone = true
            }
            attachMode -> bar.title = getString(R.string.attach_title)
        }

        // The paste action exists only outside band mode, since the band flow never reads listing
        // links.
        if (!bandMode) {
            bar.menu.add(0, MENU_PASTE, 0, R.string.paste_link)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            bar.setOnMenuItemClickListener { item ->
                if (item.itemId == MENU_PASTE) {
                    pasteLink()
                    true
                } else false
            }
        }

        // JavaScript must be on for the reader scripts and the postcode prefill to run through
        // evaluateJavascript.
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                // The bar stays visible until loading reaches 100.
                progress.isVisible = newProgress < 100
            }

            override fun onReceivedTitle(view: WebView, title: String?) {
                // The subtitle shows the host of the current URL rather than the title passed in;
                // a null URL clears it.
                bar.subtitle = view.url?.toUri()?.host
            }
        }
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest,
            ): Boolean {
                // Subframe navigations always proceed; only top-level navigations are filtered.
                if (!request.isForMainFrame) return false
                val uri = request.url
                // Which hosts count as on-site depends on the mode.
                val inSite = if (bandMode) ShareParser.isBandHost(uri.host) else ShareParser.isListingHost(uri.host)
                if (inSite) return false
                // A user-initiated or redirected hand-off is opened outside;
                // any other navigation off the site is blocked.
                if ((request.hasGesture() || request.isRedirect) && ShareParser.opensOutside(uri.scheme)) {
                    openOutside(uri)
                }
                // Returning true cancels the load in the WebView, whether or not it was handed
                // outside.
                return true
            }

            // History can update without a page finishing, so the button state is refreshed here
            // as well as in onPageFinished.
            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                updateAdd(url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                updateAdd(url)
                // The flag is set before injecting so a later load of the search page does not
                // refill and resubmit. The contains test also matches URLs with a query string.
                if (bandMode && !prefilled && url.contains("/check-council-tax-band/search")) {
                    prefilled = true
                    // JSONObject.quote yields a quoted, escaped JS string literal. A missing extra
                    // becomes an empty literal, which the script's test treats as false, so
                    // nothing is filled or clicked. An input that already has a value is also left
                    // alone.
                    val pc = JSONObject.quote(intent.getStringExtra(EXTRA_POSTCODE).orEmpty())
                    view.evaluateJavascript(
                        "(function(){var i=document.getElementById('postcode');" +
                            "if(i&&!i.value&&$pc){i.value=$pc;" +
                            "var b=document.getElementById('search-button');if(b)b.click();}})()",
                        null,
                    )
                }
            }
        }

        add.setOnClickListener {
            // One button, two readers, chosen by mode.
            if (bandMode) readBand() else readListing()
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back walks the WebView history first and closes the activity only when there
                    // is none.
                    if (web.canGoBack()) web.goBack() else finish()
                }
            },
        )

        // Without EXTRA_URL the start is RIGHTMOVE_HOME in either mode. updateAdd runs before the
        // load so the button matches the start URL at once.
        val start = intent.getStringExtra(EXTRA_URL) ?: RIGHTMOVE_HOME
        updateAdd(start)
        web.loadUrl(start)
    }

    /** The button reflects whether a listing is on screen or not. */
    private fun updateAdd(url: String?) {
        // In band mode the button keeps its layout look.
        if (bandMode) return
        val onListing = ShareParser.listingUrl(url) != null
        // A dimmed button is still clickable; readListing then reports through a toast.
        add.alpha = if (onListing) 1f else 0.6f
        add.text = getString(
            if (onListing) R.string.plus_brarevel_listing else R.string.plus_brarevel,
        )
    }

    private fun openOutside(uri: Uri) {
        try {
            // An ActivityNotFoundException from here is caught below and the link is dropped.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            // Nowhere to take it; swallowing beats crashing on a bad link.
        }
    }

    /** Runs the listing reader on the page on screen and handles its answer. */
    private fun readListing() {
        // The script is read from assets again on every click.
        val script = assets.open("reader/listing_reader.js")
            .bufferedReader().use { it.readText() }
        web.evaluateJavascript(script) { raw ->
            // evaluateJavascript hands back a JSON-encoded *string*, so the
            // result arrives twice-wrapped: pull it out, then parse it.
            val json = try {
                val v = JSONTokener(raw).nextValue()
                // Only a string result is unwrapped. For example, raw "\"{\\\"a\\\":1}\"" yields
                // {"a":1} and parses, while raw "null" yields JSONObject.NULL, which is not a
                // String, so it becomes null.
                if (v is String) v else null
            } catch (e: Exception) {
                null
            }
            val listing = try {
                json?.let(::JSONObject)
            } catch (e: Exception) {
                null
            }
            when {
                listing == null -> toast(getString(R.string.open_a_listing))
                // A "need" key carries a message for the user; a blank one falls back to the
                // generic prompt.
                listing.has("need") ->
                    toast(listing.optString("need").ifBlank { getString(R.string.open_a_listing) })
                attachMode -> {
                    // In attach mode the listing is handed straight back, flagged.
                    done(listing.put("attach", true).toString())
                }
                else -> askHouse(listing)
            }
        }
    }

    private fun done(json: String) {
        // The caller receives the listing as a JSON string under EXTRA_LISTING.
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_LISTING, json))
        finish()
    }

    /**
     * Asks for the house number. A non-empty answer is added to the listing
     * (at most 40 characters); skipping returns the listing unchanged.
     */
    private fun askHouse(listing: JSONObject) {
        val field = EditText(this).apply {
            hint = getString(R.string.house_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }
        // 20 dp converted to pixels, with half that used as the top padding.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val box = FrameLayout(this).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(field)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.house_title)
            .setMessage(R.string.house_message)
            .setView(box)
            .setPositiveButton(R.string.house_add) { _, _ ->
                field.text.toString().trim().takeIf { it.isNotEmpty() }
                    ?.let { listing.put("houseNo", it.take(40)) }
                // Both buttons end the activity. Cancelling the dialog some other way calls
                // neither, so the browser stays open.
                done(listing.toString())
            }
            .setNegativeButton(R.string.house_skip) { _, _ ->
                done(listing.toString())
            }
            .show()
    }

    /**
     * Loads a listing link taken from the clipboard as plain text. Only a
     * recognised listing URL is accepted.
     */
    private fun pasteLink() {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is used; coerceToText also turns non-text items into text.
        val text = cm.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(this)?.toString()
        val url = ShareParser.listingUrl(text)
        if (url == null) {
            toast(getString(R.string.paste_none))
            return
        }
        // Loads the string that listingUrl returned, not the raw clipboard text.
        web.loadUrl(url)
    }

    private fun readBand() {
        val script = assets.open("reader/band_reader.js")
            .bufferedReader().use { it.readText() }
        // Quoted the same way as the postcode, so the address becomes a safe JS string literal.
        val target = JSONObject.quote(intent.getStringExtra(EXTRA_ADDRESS).orEmpty())
        // The script reads `window.__KB_TARGET`; set it, then run the reader.
        web.evaluateJavascript("window.__KB_TARGET=$target;$script") { raw ->
            val json = try {
                val v = JSONTokener(raw).nextValue()
                if (v is String) v else null
            } catch (e: Exception) {
                null
            }
            val band = try {
                json?.let(::JSONObject)
            } catch (e: Exception) {
                null
            }
            when {
                band == null -> toast(getString(R.string.band_not_found))
                // Unlike the listing path, a blank message is shown as it is.
                band.has("need") -> toast(band.getString("need"))
                else -> {
                    // Returns the unwrapped text json rather than band.toString(), so the script's
                    // own output is passed through.
                    setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_BAND, json))
                    finish()
                }
            }
        }
    }

    /**
     * Long toasts are used for every message here.
     */
    private fun toast(text: String) =
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    companion object {
        // These keys and values are shared with the activities that start this one and read its
        // result.
        const val EXTRA_URL = "url"
        const val EXTRA_ATTACH = "attach"
        const val EXTRA_LISTING = "listing"
        const val EXTRA_MODE = "mode"
        const val EXTRA_ADDRESS = "address"
        const val EXTRA_POSTCODE = "postcode"
        const val EXTRA_BAND = "band"
        // Shares its text with EXTRA_BAND but is compared only against EXTRA_MODE.
        const val MODE_BAND = "band"

        const val BAND_SEARCH_URL = "https://www.tax.service.gov.uk/check-council-tax-band/search"
        const val RIGHTMOVE_HOME = "https://www.rightmove.co.uk/"
        const val ZOOPLA_HOME = "https://www.zoopla.co.uk/"

        // Menu item id checked in the toolbar click listener.
        private const val MENU_PASTE = 1
    }
}
