package com.mivario.acceleraqa

/**
 * The credentials of a website behind HTTP basic authentication, as the build sets them.
 */
class BasicAuthenticationCredentials(val username: String, val password: String) {
    companion object {
        /**
         * Null when the build sets none.
         */
        fun create(): BasicAuthenticationCredentials? =
            if (BuildConfig.BASIC_AUTH_USERNAME.isEmpty()) null
            else BasicAuthenticationCredentials(BuildConfig.BASIC_AUTH_USERNAME, BuildConfig.BASIC_AUTH_PASSWORD)
    }
}
