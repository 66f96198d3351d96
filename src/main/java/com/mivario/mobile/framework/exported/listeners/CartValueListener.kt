package com.mivario.mobile.framework.exported.listeners

/**
 * Used to notify an entity about changes of the amount of items in the cart.
 */
interface CartValueListener {
  /**
   * Notifies this listener about current amount of items in the cart.
   *
   * @param newValue amount of items in the shopping cart
   */
  fun onValueChange(newValue: Int)
}
