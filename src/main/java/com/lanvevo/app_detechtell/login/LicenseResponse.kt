package com.lanvevo.app_detechtell.login

// status is "active" for a valid licence; anything else refuses it
data class LicenseResponse(val status: String?)
