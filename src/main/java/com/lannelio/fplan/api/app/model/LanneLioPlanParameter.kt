package com.lannelio.fplan.api.app.model

import com.lannelio.fplan.jsInteraction.model.URLQueryItem

/**
 * Each plan option maps to one URL query item. Which key is sent and how a Boolean is written
 * depend on the subtype.
 */
sealed class LanneLioPlanParameter {
    /**
     * This key is not always the query item name. DebugMode gives "debugMode" here but sends
     * "debug", and ServiceWorker gives "serviceWorker" but sends "sw". Most keys ignore the value,
     * so DebugMode(true) and DebugMode(false) share a key. SearchText and Raw are the exceptions:
     * their keys include the text or name.
     */
    val key: String
        get() = when (this) {
            is AllowConsent -> "allowConsent"
            is DebugMode -> "debugMode"
            is DisableBookmarked -> "disableBookmarked"
            is DisableFeatured -> "disableFeatured"
            is HideHeaderLogo -> "hideHeaderLogo"
            is HideLogoInBooth -> "hideLogoInBooth"
            is KioskMode -> "kioskMode"
            is Monochrome -> "monochrome"
            is NoOverlay -> "noOverlay"
            is ServiceWorker -> "serviceWorker"
            is DisableGps -> "disableGps"
            is ShowYouAreHereMarker -> "showYouAreHereMarker"
            is Raw -> name
            is OpenAgenda -> "openAgenda"
            is OpenLanguage -> "openLanguage"
            is OpenKioskConfig -> "openKioskConfig"
            is DisplayKiosk -> "displayKiosk"
            is ViewBookmarksList -> "viewBookmarksList"
            is SearchText -> "searchText:${text}"
        }

    /**
     * default = false
     * false = never allow consent, do not show consent banner at all.
     * true = do not show consent banner, all cookies ALLOWED to be set
     */
    data class AllowConsent(val value: Boolean) : LanneLioPlanParameter()

    /**
     * Sent as the "debug" url parameter (1 or 0).
     */
    data class DebugMode(val value: Boolean) : LanneLioPlanParameter()

    /**
     * default = false
     * true = do not show bookmarked button
     */
    data class DisableBookmarked(val value: Boolean) : LanneLioPlanParameter()

    /**
     * default = false
     * true = do not show featured/advertising content
     */
    data class DisableFeatured(val value: Boolean) : LanneLioPlanParameter()

    /**
     * default = false
     * true = do not show the logo in the header (mobile)
     */
    data class HideHeaderLogo(val value: Boolean) : LanneLioPlanParameter()

    /**
     * default = false
     * Show/Hide logo in popup tooltip from FP in the booth
     */
    data class HideLogoInBooth(val value: Boolean) : LanneLioPlanParameter()

    /**
     * default = false
     * Hides extra options for manual kiosk operation
     */
    data class KioskMode(val value: Boolean) : LanneLioPlanParameter()

    /**
     * default = false
     * Monochrome appearance: shows map in grey scale, and removes all features colors everywhere.
     * Shows brand logo instead of any other logo (even if logo option is enabled in app settings).
     */
    data class Monochrome(val value: Boolean) : LanneLioPlanParameter()

    /**
     * default = false
     * Do not load StartOverlay, regardless of any setting.
     * For use in conjunction with noheader, for situations when it is necessary to control overlay from the host (e.g. quickstart for inexperienced users).
     */
    data class NoOverlay(val value: Boolean) : LanneLioPlanParameter()

    /**
     * default = true
     * Service worker is disabled if value is false.
     * Used for debugging/troubleshooting, for example if user is having problems following a link to a booth.
     */
    data class ServiceWorker(val value: Boolean) : LanneLioPlanParameter()

    /**
     * default = false
     * True = do not request GPS access, do not center map on current position on load.
     */
    data class DisableGps(val value: Boolean) : LanneLioPlanParameter()

    /**
     * Parameter = programmatic id of the initialization marker (1,2,3..). Marker would appear immediately in "active" state.
     */
    data class ShowYouAreHereMarker(val marker: String) : LanneLioPlanParameter()

    /**
     * Another way to provide url parameter and value in compile time
     */
    data class Raw(val name: String, val value: String? = null) : LanneLioPlanParameter()

    /**
     * Open Agenda controller, to allow immediate display of FPlan after load.
     */
    object OpenAgenda : LanneLioPlanParameter()

    /**
     * Open Language controller, to allow immediate display of FPlan after load.
     */
    object OpenLanguage : LanneLioPlanParameter()

    /**
     * Sent as a bare "setkiosk" item with no value.
     */
    object OpenKioskConfig : LanneLioPlanParameter()

    /**
     * Sent as a bare "bookmarks" item with no value.
     */
    object ViewBookmarksList : LanneLioPlanParameter()

    /**
     * Display booths in search, meeting room focus mode, or other predefined filter when the app is initialized.
     * Not supported for normal share links.
     * Must be urlencoded.
     * Example: searchText:"Arena Bar"
     */
    data class SearchText(val text: String) : LanneLioPlanParameter()

    // not public
    internal data class DisplayKiosk(val id: Int) : LanneLioPlanParameter()

    /**
     * Boolean flags are written in one of two forms. DebugMode, KioskMode and ServiceWorker send 1
     * or 0; the other flags send "true" or "false". A null value gives an item with no value.
     */
    fun toQueryItem(): URLQueryItem {
        /**
         * SearchText puts its text in the name slot with a null value. The caller's string is
         * therefore sent as the whole item, so it must already hold the expected form.
         */
        return when (this) {
            is AllowConsent -> URLQueryItem("allowConsent", value.toString())
            is DebugMode -> URLQueryItem("debug", (if (value) 1 else 0).toString())
            is DisableBookmarked -> URLQueryItem("disableBookmarked", value.toString())
            is DisableFeatured -> URLQueryItem("disableFeatured", value.toString())
            is HideHeaderLogo -> URLQueryItem("hideHeaderLogo", value.toString())
            is HideLogoInBooth -> URLQueryItem("hideLogoInBooth", value.toString())
            is KioskMode -> URLQueryItem("kiosk", (if (value) 1 else 0).toString())
            is Monochrome -> URLQueryItem("monochrome", value.toString())
            is NoOverlay -> URLQueryItem("noOverlay", value.toString())
            is ServiceWorker -> URLQueryItem("sw", (if (value) 1 else 0).toString())
            is DisableGps -> URLQueryItem("disableGps", value.toString())
            is ShowYouAreHereMarker -> URLQueryItem("yah", marker)
            is Raw -> URLQueryItem(name, value)
            is OpenAgenda -> URLQueryItem("agenda", null)
            is OpenLanguage -> URLQueryItem("language", null)
            is OpenKioskConfig -> URLQueryItem("setkiosk", null)
            is ViewBookmarksList -> URLQueryItem("bookmarks", null)
            is SearchText -> URLQueryItem(text, null)
            is DisplayKiosk -> URLQueryItem("k", id.toString())
        }
    }

    /**
     * Data class subtypes generate their own toString, because this override is not final. Only
     * the object subtypes print their query item here.
     */
    override fun toString() = toQueryItem().toString()
}

val LanneLioPlanParameter.isAllowConsent: Boolean get() = this is LanneLioPlanParameter.AllowConsent

/**
 * True only for that exact subtype; every other parameter yields false.
 */
val LanneLioPlanParameter.isDisableGps: Boolean get() = this is LanneLioPlanParameter.DisableGps
