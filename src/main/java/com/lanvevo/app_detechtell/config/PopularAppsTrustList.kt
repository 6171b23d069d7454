package com.lanvevo.app_detechtell.config

/**
 * Well-known apps from the store: HeuristicEngine lowers their score and asks for stronger
 * evidence before naming one of them.
 */
object PopularAppsTrustList {
    /**
     * A Set of exact package names. In HeuristicEngineTest a listed app seen 5 s before the return
     * gives no suspect, though it would otherwise score 13.
     */
    val TRUSTED_PACKAGES: Set<String> = setOf(
        "com.whatsapp",
        "com.whatsapp.w4b",
        "com.instagram.android",
        "com.facebook.katana",
        "com.facebook.orca",
        "com.zhiliaoapp.musically",
        "com.twitter.android",
        "org.telegram.messenger",
        "com.spotify.music",
        "com.netflix.mediaclient",
        "com.google.android.youtube",
        "com.google.android.gm",
        "com.google.android.apps.maps",
        "com.nu.production",
        "com.mercadolibre",
        "com.ubercab",
        "br.com.brainweb.ifood"
    )
}
