// Plain stand-in for com.google.android.recaptcha.RecaptchaAction (the reCAPTCHA SDK is not
// served here): only used as a type.
package com.google.android.recaptcha

class RecaptchaAction
