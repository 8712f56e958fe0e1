/*
 * Holds the parameter key strings used in the maps given to logEvent and
 * setDefaultEventParameters, and as Bundle keys inside setCurrentScreen.
 */
package com.valneria.firebase.analytics

object AnalyticsParam {
    // Common parameters
    const val CURRENCY = "currency"
    /**
     * A value under any of these keys goes through toBundle, which stores String, numeric and
     * Boolean types natively and turns other non-null objects into their toString() text.
     */
    const val VALUE = "value"
    /**
     * toBundle keeps an Array only when it holds Bundles, so an item list must be passed as
     * Array<Bundle> or it is dropped.
     */
    const val ITEMS = "items"
    const val ITEM_ID = "item_id"
    const val ITEM_NAME = "item_name"
    const val ITEM_CATEGORY = "item_category"
    const val ITEM_BRAND = "item_brand"
    const val QUANTITY = "quantity"
    const val PRICE = "price"
    const val TRANSACTION_ID = "transaction_id"
    const val AFFILIATION = "affiliation"
    const val COUPON = "coupon"
    const val SHIPPING = "shipping"
    const val TAX = "tax"
    const val PAYMENT_TYPE = "payment_type"
    const val SHIPPING_TIER = "shipping_tier"
    const val LEVEL = "level"
    const val LEVEL_NAME = "level_name"
    const val METHOD = "method"

    // Screen parameters
    const val SCREEN_NAME = "screen_name"
    const val SCREEN_CLASS = "screen_class"

    // Ad parameters
    const val AD_PLATFORM = "ad_platform"
    const val AD_SOURCE = "ad_source"
    const val AD_FORMAT = "ad_format"
    const val AD_UNIT_NAME = "ad_unit_name"
    const val CONTENT_TYPE = "content_type"

    // Location parameters
    const val LOCATION_ID = "location_id"

    // Search parameters
    const val SEARCH_TERM = "search_term"

    // Earn/Spend parameters
    const val VIRTUAL_CURRENCY_NAME = "virtual_currency_name"

    // Achievement parameters
    const val ACHIEVEMENT_ID = "achievement_id"

    // Score parameters
    const val SCORE = "score"

    // List parameters
    const val ITEM_LIST_NAME = "item_list_name"
    const val ITEM_LIST_ID = "item_list_id"
}
