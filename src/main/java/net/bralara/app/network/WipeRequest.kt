/*
 * JSON body of wipeToken; Moshi's default writer omits whichever field is null.
 */
package net.bralara.app.network

data class WipeRequest(
    val refreshKey: String?,
    val token: String?
)
