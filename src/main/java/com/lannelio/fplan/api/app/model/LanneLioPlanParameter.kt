package com.lannelio.fplan.api.app.model

val LanneLioPlanParameter.isAllowConsent: Boolean get() = this is LanneLioPlanParameter.AllowConsent

/**
 * True only for that exact subtype; every other parameter yields false.
 */
val LanneLioPlanParameter.isDisableGps: Boolean get() = this is LanneLioPlanParameter.DisableGps
