/*
 * Shared reply of four service calls, parsed from a boolean ok field.
 */
package net.bralara.app.network

data class ConnexionAnswer(
    val ok: Boolean
)
