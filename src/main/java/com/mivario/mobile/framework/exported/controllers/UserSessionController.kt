package com.mivario.mobile.framework.exported.controllers

/**
 * getUserId is typed non-null, so it always returns a String.
 */
interface UserSessionController
{
    /**
     * Clear the user credentials
     */
    fun clearUserCredentials()

    /**
     * Get the current user id
     */
    fun getUserId(): String
}
