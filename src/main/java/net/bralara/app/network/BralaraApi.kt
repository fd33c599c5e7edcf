@file:JvmName("BralaraApiKt")

package net.bralara.app.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The service proxy is created once, on first access, and then shared.
 */
object BralaraApi {
    val retrofitService : BralaraApiService by lazy {
        retrofit.create(BralaraApiService::class.java)
    }
}

/**
 * Endpoint paths are relative and resolve under this root; any added path must end with a slash.
 * The system property bralara.base_url points it at another server.
 */
val BASE_URL = System.getProperty("bralara.base_url") ?: "https://api.service.example"
/**
 * The reflection adapter builds Kotlin data classes and rejects missing non-null fields.
 */
private val moshi = Moshi.Builder()
    .add(KotlinJsonAdapterFactory())
    .build()

internal val retrofit = Retrofit.Builder()
    .addConverterFactory(MoshiConverterFactory.create(moshi))
    .baseUrl(BASE_URL)
    .build()
