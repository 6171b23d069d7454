/*
 * Request body LoginActivity sends to the licence check, holding only the trimmed e-mail.
 */
package com.lanvevo.app_detechtell.login

data class LicenseRequest(val email: String)
