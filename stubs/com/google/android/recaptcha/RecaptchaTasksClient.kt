// Plain stand-in for com.google.android.recaptcha.RecaptchaTasksClient (the reCAPTCHA SDK is not
// served here): only the member the project calls.
package com.google.android.recaptcha

import com.google.android.gms.tasks.Task

interface RecaptchaTasksClient {
    fun executeTask(action: RecaptchaAction): Task<String>
}
