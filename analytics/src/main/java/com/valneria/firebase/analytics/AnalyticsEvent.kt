/*
 * Collects the event name strings that callers pass as the name argument of
 * FirebaseAnalytics.logEvent, so every call site shares one spelling for each event.
 */
package com.valneria.firebase.analytics

object AnalyticsEvent {
    // Predefined event names
    const val LOGIN = "login"
    /**
     * Values are lower snake_case literals, and const val lets them be inlined at compile time and
     * used as when branch labels or annotation arguments.
     */
    const val SIGN_UP = "sign_up"
    const val PURCHASE = "purchase"
    const val ADD_TO_CART = "add_to_cart"
    const val REMOVE_FROM_CART = "remove_from_cart"
    const val VIEW_ITEM = "view_item"
    const val VIEW_ITEM_LIST = "view_item_list"
    const val VIEW_CART = "view_cart"
    const val BEGIN_CHECKOUT = "begin_checkout"
    const val ADD_PAYMENT_INFO = "add_payment_info"
    const val ADD_SHIPPING_INFO = "add_shipping_info"
    const val ADD_TO_WISHLIST = "add_to_wishlist"
    const val SELECT_ITEM = "select_item"
    const val SELECT_PROMOTION = "select_promotion"
    const val VIEW_PROMOTION = "view_promotion"
    const val REFUND = "refund"
    const val SEARCH = "search"
    const val VIEW_SEARCH_RESULTS = "view_search_results"
    const val SHARE = "share"
    const val SELECT_CONTENT = "select_content"
    const val JOIN_GROUP = "join_group"
    const val LEVEL_UP = "level_up"
    const val POST_SCORE = "post_score"
    const val UNLOCK_ACHIEVEMENT = "unlock_achievement"
    const val EARN_VIRTUAL_CURRENCY = "earn_virtual_currency"
    const val SPEND_VIRTUAL_CURRENCY = "spend_virtual_currency"
    const val TUTORIAL_BEGIN = "tutorial_begin"
    const val TUTORIAL_COMPLETE = "tutorial_complete"
    const val GENERATE_LEAD = "generate_lead"
    const val LEVEL_START = "level_start"
    const val LEVEL_END = "level_end"
    const val APP_OPEN = "app_open"
    /**
     * FirebaseAnalytics.setCurrentScreen logs under this name, so changing the string renames
     * every event that method sends.
     */
    const val SCREEN_VIEW = "screen_view"
}
