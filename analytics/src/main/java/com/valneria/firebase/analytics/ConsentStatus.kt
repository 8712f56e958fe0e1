/*
 * Grant-or-deny choice that setConsent maps one-to-one onto Firebase statuses.
 */
package com.valneria.firebase.analytics

enum class ConsentStatus {
    GRANTED,
    DENIED
}
