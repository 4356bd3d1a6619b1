/*
 * Maps a listing's display details from XML through Simple XML annotations, leaving absent
 * elements null. Acres is stored raw and only shortened when read through the acres getter.
 */
package com.lorranix.android.xml

import java.io.Serializable

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Non-strict root lets the XML carry elements these fields don't declare without failing the read.
 */
@Root(strict = false)
class DisplayAttributes : Serializable {
    @field:Element(name = "beds", required = false)
    var beds: String? = null

    @field:Element(name = "baths", required = false)
    var baths: String? = null

    @field:Element(name = "fullbaths", required = false)
    var fullbaths: String? = null

    @field:Element(name = "halfbaths", required = false)
    var halfbaths: String? = null

    @field:Element(name = "sqft", required = false)
    var sqft: String? = null

    @field:Element(name = "acres", required = false)
    private var ac: String? = null

    // Keeps at most two digits after the decimal point
    val acres: String?
        get() {
            if (ac == null) return ac
            var a = ac!!
            val decimal = a.indexOf(".")
            // A value with no dot, or one starting with a dot at index 0, is returned unchanged.
            if (decimal > 0) {
                // Cuts rather than rounds: for "2.34567" the dot is at 1 and the length 7 exceeds
                // 4, so last is 4 and "2.34" is returned; "2.5" keeps its full length 3.
                val last = if (a.length > decimal + 3) decimal + 3 else a.length
                a = a.substring(0, last)
            }
            return a
        }

    fun setAcres(acres: String) {
        ac = acres
    }

    @field:Element(name = "displayPrice", required = false)
    var displayPrice: String? = null

    @field:Element(name = "displayPriceShort", required = false)
    var displayPriceShort: String? = null

    @field:Element(name = "priceType", required = false)
    var priceType: String? = null

    @field:Element(name = "listingid", required = false)
    var listingid: ListingId? = null

    @field:Element(name = "listingstatus", required = false)
    var listingstatus: String? = null
}
