/*
 * Lists the membership levels; MembershipState treats only FREE as unpaid.
 */
package com.evnovia.app.model

enum class MembershipTier {
    FREE,
    PLUS,
    PRO,
}
