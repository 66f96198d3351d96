package com.mivario.mobile.framework.exported.controllers

import com.mivario.mobile.framework.exported.listeners.CartValueListener

/**
 * The listener parameter accepts null, so a listener can be cleared. cartValue is a whole number.
 */
interface CartController
{
    /**
     * Set the cart value listener
     */
    fun setCartValueListener(listener: CartValueListener?)

    /**
     * Current cart value.
     */
    var cartValue: Int
}
