/*
 * Retrofit declaration of a single POST to check-license. Callers supply the Authorization and
 * apikey headers and get back a LicenseResponse Call.
 */
package com.lanvevo.app_detechtell.login

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface SupabaseApi {
    // Llamada POST para verificar la licencia
    @POST("check-license")
    fun checkLicense(
        @Header("Authorization") auth: String,
        @Header("apikey") apiKey: String,
        @Body request: LicenseRequest
    ): Call<LicenseResponse>
}
