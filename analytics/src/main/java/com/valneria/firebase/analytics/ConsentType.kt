/*
 * Consent categories that setConsent translates, one to one, into Firebase consent types.
 */
package com.valneria.firebase.analytics

enum class ConsentType {
    AD_STORAGE,
    AD_USER_DATA,
    AD_PERSONALIZATION,
    ANALYTICS_STORAGE
}
