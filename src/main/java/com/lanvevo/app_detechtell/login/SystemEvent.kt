/*
 * Plain value record of one event, stored in lists through Gson.
 */
package com.lanvevo.app_detechtell.login

data class SystemEvent(
    val packageName: String,
    val className: String?,
    val timestamp: Long,
    val type: Int
)
