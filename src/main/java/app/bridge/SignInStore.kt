package app.bridge

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/** The stored sign-in data: an account id and JSON entries keyed by it, read under lock. */
class SignInStore private constructor(context: Context) {
    @JvmField val lock: Lock = ReentrantLock()
    @JvmField val preferences: SharedPreferences =
        context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE)

    /** Every stored entry. */
    fun load(): Map<String, *> {
        lock.lock()
        try {
            return preferences.all
        } finally {
            lock.unlock()
        }
    }

    fun read(key: String): String? {
        lock.lock()
        try {
            return preferences.getString(key, null)
        } finally {
            lock.unlock()
        }
    }

    companion object {
        private val classLock: Lock = ReentrantLock()
        private var instance: SignInStore? = null

        @JvmStatic
        fun getInstance(context: Context): SignInStore {
            classLock.lock()
            try {
                return instance ?: SignInStore(context.applicationContext).also { instance = it }
            } finally {
                classLock.unlock()
            }
        }

        /** The key of an entry stored for one account: "prefix:id". */
        @JvmStatic
        fun keyFor(prefix: String, id: String?): String = "$prefix:$id"
    }
}
