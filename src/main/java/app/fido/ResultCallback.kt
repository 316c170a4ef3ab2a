package app.fido

import com.google.android.gms.tasks.TaskCompletionSource

// Carries the task that the FIDO service's answer completes.
class ResultCallback(@JvmField val source: TaskCompletionSource<*>)
