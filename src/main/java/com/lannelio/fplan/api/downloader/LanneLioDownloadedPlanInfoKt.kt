package com.lannelio.fplan.api.downloader

import java.net.URL

/**
 * Стандартный loader URL — указывает на `index.html`.
 */
public val LanneLioDownloadedPlanInfo.assetLoaderUrl: URL
    get() = URL("https://localhost/index.html")
