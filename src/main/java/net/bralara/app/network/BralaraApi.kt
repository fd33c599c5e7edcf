package net.bralara.app.network

/**
 * The service proxy is created once, on first access, and then shared.
 */
object BralaraApi {
    val retrofitService : BralaraApiService by lazy {
        retrofit.create(BralaraApiService::class.java)
    }
}
