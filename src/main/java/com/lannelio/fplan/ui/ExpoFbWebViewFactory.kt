/*
 * Sets up a WebView that shows a plan with JavaScript and DOM storage turned on. It wires a
 * WKWebViewClient that serves local files through a WebViewAssetLoader, and a WKWebChromeClient
 * that reports load progress. createWebView picks the directory to serve from the link type and
 * builds the loader over it. It then hands the caller's callbacks to the two clients. The caller
 * gets a configured view with no page loaded yet.
 */
package com.lannelio.fplan.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.ui.webview.WKWebChromeClient
import com.lannelio.fplan.ui.webview.WKWebViewClient
import java.io.File
import kotlin.jvm.JvmStatic

internal object ExpoFbWebViewFactory {

    @JvmStatic
    fun createWebView(
        context: Context,
        planLink: LanneLioLinkType,
        onPageFinished: () -> Unit,
        onProgressChanged: (Int) -> Unit,
        onError: (Throwable) -> Unit = {},
        onExternalLink: (String) -> Boolean = { false }
    ): WebView {
        // Settings are applied before any client is attached.
        val webView = createConfiguredWebView(context)

        // Downloaded plans are served from their own versioned archive directory.
        val assetsDir = if (planLink is LanneLioLinkType.DownloadedPlanInfo) {
            // Each downloaded plan gets its own directory, e.g. expoKey "demo" and version 3 give
            // cacheDir/lanneLioPlan/archives/demo_3.
            File(
                context.cacheDir,
                "lanneLioPlan/archives/${
                    planLink.info.expoKey
                }_${planLink.info.version}"
            )
        } else {
            // Other link types share the common archives root instead of a per-plan subdirectory.
            File(context.cacheDir, "lanneLioPlan/archives")
        }

        // Requests to the localhost domain under path / are answered from files in assetsDir, so
        // /index.html maps to assetsDir/index.html.
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain("localhost")
            .addPathHandler(
                "/",
                WebViewAssetLoader.InternalStoragePathHandler(context, assetsDir)
            )
            .build()

        // createWebView always passes its own onExternalLink, which by default returns false for
        // every link.
        webView.setDefaultWebViewClient(
            assetLoader,
            onPageFinished,
            onError,
            onExternalLink
        )
        webView.setDefaultWebChromeClient(onProgressChanged)

        return webView
    }
}

private fun createConfiguredWebView(context: Context): WebView {
    val webView = WebView(context)
    webView.settings.apply {
        javaScriptEnabled = true
        allowFileAccess = true
        allowContentAccess = true
        domStorageEnabled = true
        cacheMode = WebSettings.LOAD_DEFAULT
        mediaPlaybackRequiresUserGesture = false
    }
    // A transparent background lets the host layout show through until the page paints.
    webView.setBackgroundColor(Color.TRANSPARENT)
    webView.overScrollMode = View.OVER_SCROLL_NEVER
    return webView
}

private fun WebView.setDefaultWebViewClient(
    assetLoader: WebViewAssetLoader,
    onPageFinished: () -> Unit,
    onError: (Throwable) -> Unit,
    onExternalLink: (String) -> Boolean = { url ->
        // Opens the link in an external app; reports whether that worked.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }
): WKWebViewClient {
    val client = WKWebViewClient(onPageFinished, onError, onExternalLink, assetLoader)
    webViewClient = client
    return client
}

private fun WebView.setDefaultWebChromeClient(
    onProgressChanged: (Int) -> Unit
): WebChromeClient {
    // Each progress value from the chrome client is passed on unchanged.
    val client: WebChromeClient = WKWebChromeClient { progress ->
        onProgressChanged(progress)
    }
    webChromeClient = client
    return client
}
