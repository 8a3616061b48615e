/*
 * Turns an expo key into the HTTPS address of its plan, and holds two fixed page sources, a blank
 * page address and a self-contained loading page. getPlanUrl trims the key and returns null for a
 * blank key. In debug mode it accepts a full http or https address as given. Otherwise it uses the
 * key as a subdomain of PLAN_HOST. Any MalformedURLException from the URL constructor becomes
 * null, so callers only need to handle a null result.
 */
package com.lannelio.fplan.network

import java.net.MalformedURLException
import java.net.URL

object URLProvider {

    private const val PLAN_HOST = "plans.example"

    fun getPlanUrl(
        expoKey: ExpoKey,
        isDebugModeEnabled: Boolean
    ): URL? {
        // Trimming keeps surrounding whitespace out of the host, so " abc " is treated as "abc",
        // and a key of only spaces counts as empty.
        val key = expoKey.value.trim()

        if (key.isEmpty()) {
            return null
        }

        // In debug mode a full http(s) URL may be passed instead of a key
        if (
            isDebugModeEnabled &&
            (key.startsWith("https://", ignoreCase = true) ||
                    key.startsWith("http://", ignoreCase = true))
        ) {
            return try {
                URL(key)
            } catch (_: MalformedURLException) {
                null
            }
        }

        val symbol = "."
        val host = key + symbol + PLAN_HOST
        val urlString = "https://$host"

        return try {
            URL(urlString)
        } catch (_: MalformedURLException) {
            null
        }
    }

    /**
     * Wrapping the key in a value class separates it at the type level from other strings, such as
     * a full URL, at call sites.
     */
    @JvmInline
    value class ExpoKey(val value: String)

    /**
     * "about:blank" is the standard address of an empty page, not HTML markup, despite the
     * constant's name.
     */
    const val BLANK_HTML: String = "about:blank"
    /**
     * The loading page is inline HTML with no external resources. It shows nine dots in a 3×3 grid
     * whose opacity pulses over 1.2s, and negative delays stagger the pulse. The fixed,
     * overflow-hidden body and touch-action none stop scrolling and zooming while it is shown.
     */
    const val LOADING_PAGE_HTML: String = """
        <!DOCTYPE html>
        <html lang="en">
        <head>
            <title>Loading Page</title>
            <meta charset="utf-8" />
            <meta name="viewport" content="user-scalable=no, initial-scale=1.0, maximum-scale=1.0, width=device-width" />
            <style>
              html,
              body {
                touch-action: none;
                margin: 0;
                padding: 0;
                height: 100%;
                width: 100%;
                background: #ebebeb;
                position: fixed;
                overflow: hidden;
              }
              @media (max-width: 820px) and (min-width: 500px) {
                html {
                  font-size: 13px;
                }
              }
            </style>
            <style>
              .lds-grid {
                top: 42vh;
                margin: 0 auto;
                display: block;
                position: relative;
                width: 64px;
                height: 64px;
              }

              .lds-grid div {
                position: absolute;
                width: 13px;
                height: 13px;
                background: #aaa;
                border-radius: 50%;
                animation: lds-grid 1.2s linear infinite;
              }

              .lds-grid div:nth-child(1) { top: 6px; left: 6px; animation-delay: 0s; }
              .lds-grid div:nth-child(2) { top: 6px; left: 26px; animation-delay: -0.4s; }
              .lds-grid div:nth-child(3) { top: 6px; left: 45px; animation-delay: -0.8s; }
              .lds-grid div:nth-child(4) { top: 26px; left: 6px; animation-delay: -0.4s; }
              .lds-grid div:nth-child(5) { top: 26px; left: 26px; animation-delay: -0.8s; }
              .lds-grid div:nth-child(6) { top: 26px; left: 45px; animation-delay: -1.2s; }
              .lds-grid div:nth-child(7) { top: 45px; left: 6px; animation-delay: -0.8s; }
              .lds-grid div:nth-child(8) { top: 45px; left: 26px; animation-delay: -1.2s; }
              .lds-grid div:nth-child(9) { top: 45px; left: 45px; animation-delay: -1.6s; }

              @keyframes lds-grid {
                0%, 100% { opacity: 1; }
                50% { opacity: 0.5; }
              }
            </style>
        </head>
        <body>
        <div id="floorplan">
            <div class="lds-grid">
                <div></div><div></div><div></div>
                <div></div><div></div><div></div>
                <div></div><div></div><div></div>
            </div>
        </div>
        </body>
        </html>
    """
}
