// Band reader: ListingBrowserActivity.readBand() runs it in the GOV.UK page on screen after setting
// window.__KB_TARGET to the address the band is wanted for. Its value is a JSON text: {address, band}
// from a property's own page or from the results row that matches the target, else {need}.
(function () {
    function text(el) { return el ? el.textContent.replace(/\s+/g, " ").trim() : ""; }
    // Case, commas and spacing are ignored; the padding keeps "2 Acacia Avenue" out of "12 Acacia Avenue".
    function words(s) { return " " + String(s || "").toLowerCase().replace(/[,\s]+/g, " ").trim() + " "; }
    var rows = document.querySelectorAll("tr, .govuk-summary-list__row"), head = {}, found = [];
    for (var i = 0; i < rows.length; i++) {
        var cells = rows[i].querySelectorAll("th, td, dt, dd");
        if (cells.length < 2) continue;
        head[text(cells[0]).toLowerCase()] = text(cells[1]);
        // A results row: the address in the first cell, the band, one letter A to I, in another.
        for (var j = 1; j < cells.length; j++) {
            if (/^[A-I]$/i.test(text(cells[j]))) {
                found.push({address: text(cells[0]), band: text(cells[j]).toUpperCase()});
                break;
            }
        }
    }
    // A property's own page heads a row "Council Tax band".
    var band = head["council tax band"];
    if (band) return JSON.stringify({address: head["address"] || text(document.querySelector("h1")), band: band});
    if (!found.length) return JSON.stringify({need: "Search for the postcode first"});
    var target = words(window.__KB_TARGET);
    for (var k = 0; k < found.length; k++) {
        if (words(found[k].address).indexOf(target) >= 0) return JSON.stringify(found[k]);
    }
    return JSON.stringify({need: "Tap the address in the list"});
})();
