// Listing reader: ListingBrowserActivity.readListing() runs it in the page on screen. Its value is a
// JSON text: the listing read from the page ({url, address, price}, a missing field left out), or
// {need}: blank off a listing page, so that the app shows its own prompt.
(function () {
    var m = /^https?:\/\/(?:www\.)?(?:rightmove\.co\.uk\/properties\/\d+|zoopla\.co\.uk\/(?:for-sale|new-homes)\/details\/\d+)[^\s"'<>]*/i
        .exec(location.href);
    if (!m) return JSON.stringify({need: ""});
    // Both sites head the listing with its address; og:title carries it where there is no <h1>.
    var h1 = document.querySelector("h1");
    var og = document.querySelector('meta[property="og:title"]');
    var address = ((h1 && h1.textContent) || (og && og.getAttribute("content")) || "").replace(/\s+/g, " ").trim();
    if (!address) return JSON.stringify({need: "Wait for the listing to load, then tap again"});
    var listing = {url: m[0].replace(/[.,)]+$/, ""), address: address};
    // The asking price is the first £ amount on the page.
    var price = /£\s?\d[\d,]*/.exec(document.body.textContent);
    if (price) listing.price = price[0].replace(/\s/g, "");
    return JSON.stringify(listing);
})();
