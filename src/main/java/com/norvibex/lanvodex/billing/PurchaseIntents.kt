package com.norvibex.lanvodex.billing

/**
 * Intent extra keys used by the purchase flows.
 */
object PurchaseIntents {
    const val INTENT_KEY_NAVFEATURE = "feature"
    const val INTENT_KEY_NAVFROM = "from"
    const val INTENT_KEY_STARTPAGE = "start_page"
}
