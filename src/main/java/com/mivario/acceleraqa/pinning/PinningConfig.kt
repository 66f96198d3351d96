/*
 * Builds OkHttp clients for the app's requests. createSecureOkHttpClient pins MainActivity.mHost
 * to four public-key pins read from string resources, sets timeouts and a keep-alive ping, and
 * keeps no idle connections. When credentials are passed in, it also answers authentication
 * challenges with Basic credentials. createInsecureOkHttpClient does none of that and only logs
 * headers.
 */
package com.mivario.acceleraqa.pinning

import com.mivario.acceleraqa.BasicAuthenticationCredentials
import com.mivario.acceleraqa.MainActivity
import com.mivario.acceleraqa.R
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.CertificatePinner
import okhttp3.ConnectionPool
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import okhttp3.logging.HttpLoggingInterceptor

class PinningConfig(
    private val context: MainActivity,
    private val basicAuthenticationCredentials: BasicAuthenticationCredentials?
) {
    /**
     * This is read on first use, when createCertificatePinner runs, so mHost must be set before
     * the secure client is built.
     */
    private val host: String by lazy {
        context.mHost
    }
    private val ca1: String by lazy {
        context.getString(R.string.ca1)
    }
    private val ca2: String by lazy {
        context.getString(R.string.ca2)
    }
    private val ca3: String by lazy {
        context.getString(R.string.ca3)
    }
    private val ca0: String by lazy {
        context.getString(R.string.ca0)
    }

    fun createSecureOkHttpClient(): OkHttpClient {
       return OkHttpClient.Builder()
           .setAuthenticator()
           .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .certificatePinner(createCertificatePinner())
            .pingInterval(3, TimeUnit.SECONDS)
            .connectionPool(ConnectionPool(0, 5, TimeUnit.MINUTES))
            .build()
    }

    private fun OkHttpClient.Builder.setAuthenticator(): OkHttpClient.Builder {
        // Without credentials, the builder is returned unchanged.
        basicAuthenticationCredentials?.let {
            this.authenticator(object : Authenticator {
                // OkHttp calls this when a response demands authentication, such as a 401. The
                // request is resent with the Basic header, which replaces any earlier
                // Authorization value.
                override fun authenticate(route: Route?, response: Response): Request {
                    return response.request.newBuilder()
                        .header("Authorization", Credentials.basic(
                            basicAuthenticationCredentials.username,
                            basicAuthenticationCredentials.password
                        ))
                        .build()
                }
            })
        }
        return this
    }

    fun createInsecureOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .addNetworkInterceptor(createLoggingInterceptor())
            .build()
    }

    /**
     * A connection to host is accepted only if its certificate chain matches at least one of these
     * four pins.
     */
    private fun createCertificatePinner(): CertificatePinner {
        return CertificatePinner.Builder()
            .add(host, ca0)
            .add(host, ca1)
            .add(host, ca2)
            .add(host, ca3)
            .build()
    }

    private fun createLoggingInterceptor(): HttpLoggingInterceptor {
        return HttpLoggingInterceptor().apply {
            // HEADERS logs request and response lines and headers but never bodies.
            level = HttpLoggingInterceptor.Level.HEADERS
        }
    }
}
