/*
 * Reply of checkToken; user is nullable and may come back null.
 */
package net.bralara.app.network

data class TokenCheckAnswer(
    val user: String?
)
