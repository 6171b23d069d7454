package com.lanvevo.app_detechtell.config

object SupabaseConfig {
    // Edge functions of the licence server; here the stand-in in stubs/ on this machine
    const val BASE_URL = "http://localhost:54321/functions/v1/"
    /**
     * Sent twice on each licence call: as the Bearer token and as a second header.
     */
    const val ANON_KEY = "local-anon-key"
}
