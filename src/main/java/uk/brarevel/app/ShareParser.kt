package uk.brarevel.app

/**
 * Pure resolver for the shared text Android gives us. No Android deps, so
 * it is unit-testable on the JVM.
 */
object ShareParser {
    /**
     * The tail stops at whitespace, quotes or angle brackets. listingUrl then trims trailing
     * sentence punctuation.
     */
    private val LISTING = Regex(
        """https?://(?:www\.)?(?:rightmove\.co\.uk/properties/\d+|zoopla\.co\.uk/(?:for-sale|new-homes)/details/\d+)[^\s"'<>]*""",
        RegexOption.IGNORE_CASE
    )

    /** First recognised listing URL anywhere in the shared text, or null. */
    fun listingUrl(text: String?): String? =
        text?.let { LISTING.find(it)?.value?.trimEnd('.', ',', ')') }

    fun isListingHost(host: String?): Boolean {
        if (host == null) return false
        val h = host.lowercase()
        return h == "rightmove.co.uk" || h.endsWith(".rightmove.co.uk") ||
            h == "zoopla.co.uk" || h.endsWith(".zoopla.co.uk")
    }

    /** GOV.UK band finder host. */
    fun isBandHost(host: String?): Boolean = host?.lowercase() == "www.tax.service.gov.uk"

    /** Image CDN hosts of the listing sites. */
    fun isListingImageHost(host: String?): Boolean {
        if (host == null) return false
        return when (host.lowercase()) {
            "media.rightmove.co.uk", "lid.zoocdn.com" -> true
            else -> false
        }
    }

    /** Schemes that hand off to another app rather than navigating the WebView. */
    fun opensOutside(scheme: String?): Boolean = when (scheme?.lowercase()) {
        "http", "https", "tel", "mailto" -> true
        else -> false
    }

    /** Our own auth host, or a Cognito Hosted UI domain. */
    fun isAuthHost(host: String?): Boolean {
        if (host == null) return false
        val h = host.lowercase()
        if (h == "auth.placeholder.example") return true
        // Exactly four dots means one label before the Cognito suffix, so
        // "x.auth.eu-north-1.amazoncognito.com" passes and "a.x.auth.eu-north-1.amazoncognito.com"
        // does not.
        return h.endsWith(".auth.eu-north-1.amazoncognito.com") && h.count { it == '.' } == 4
    }

    /** The auth callback: `brarevel://auth`. */
    fun isAuthCallback(scheme: String?, host: String?): Boolean =
        scheme?.lowercase() == "brarevel" && host?.lowercase() == "auth"

    /** First UK postcode in the text, upper-cased as "OUTWARD INWARD", or null. */
    fun postcode(text: String?): String? {
        val m = POSTCODE.find(text ?: return null) ?: return null
        // The space between halves is optional in the match, so "sw1a1aa" becomes "SW1A 1AA".
        return "${m.groupValues[1].uppercase()} ${m.groupValues[2].uppercase()}"
    }

    private val POSTCODE = Regex(
        """\b([A-Z]{1,2}\d[A-Z\d]?)\s*(\d[A-Z]{2})\b""",
        RegexOption.IGNORE_CASE
    )
}
