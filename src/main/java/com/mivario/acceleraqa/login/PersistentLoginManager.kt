package com.mivario.acceleraqa.login

/**
 * Attribute-substring selectors match any element whose id contains this text.
 */
const val LOGIN_FORM_EMAIL_SELECTOR = "[id*='login-form-email']"
const val LOGIN_FORM_PASSWORD_SELECTOR = "[id*='login-form-password']"
