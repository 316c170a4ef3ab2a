package auth

/** Fetching the recaptcha config failed; callers go on without a token. */
class RecaptchaConfigException(message: String?) : Exception(message)
