/*
 * Wraps one target object and answers many unrelated callback interfaces by casting that target to
 * the type each callback needs. The integer kind records which role the holder was built for: each
 * secondary constructor fixes it, for example 0 for the sign-in store, 5 for a content builder, 7
 * for input content and 23 for a consent map. Only onPanelClosed, onMenuItemSelected and toString
 * branch on kind. Every other override casts target directly, so calling a method meant for
 * another role throws ClassCastException. Consent holders are filled by the constructors, updated
 * through putStatus and putStatusFromCode, and encoded by toString.
 */
package app.bridge

import base.CollectorWrapper
import base.Component

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.ContentInfo
import android.view.MenuItem
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText

import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuHostHelper

import analyticsevents.EventReceiver

import async.Resumable

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

import auth.RecaptchaConfigException
import auth.TokenRefresher

import await.PendingResult

import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.measurement.zzr
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaAction
import com.google.android.recaptcha.RecaptchaTasksClient
import com.oops.eros.ErosCore

import common.Outcomes
import common.SettingsFragment
import common.Snapshot

import compat.InputContentRecord

import connector.EventConnectorImpl

import content.ContentBuilder
import content.ContentCompat
import content.ContentPayload

import contentinfo.PlatformContent

import di.LazyComponent

import errors.RetryableException

import events.FragmentClickListener

import filestore.FileStore

import files.DirectoryProvider

import functions.UnaryLambda

import holders.MultiHolder

import hooks.EventListenerBridge

import inject.ValueSource

import inputcontent.PlatformInputContent

import json.JsonEncoderConfig
import json.JsonEncoderSession

import menus.MenuCallback
import menus.MenuModel
import menus.ResultCallbacks
import menus.SubMenuHost

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView

import scheduling.RefreshTask

import sdk.MeasurementClient

import streams.Sink
import streams.Source

import supply.ComponentSource

import tracking.ConsentSource
import tracking.ConsentType
import tracking.EventLog
import tracking.LoggingComponent
import tracking.MeasurementService
import tracking.NetworkCallback
import tracking.NetworkHandler

import ui.AuthStateRunnable

import units.Done

import widget.OverflowPresenter
import widget.StateListener

import java.io.File
import java.io.IOException
import java.io.StringWriter
import java.util.ArrayList
import java.util.EnumMap

import org.json.JSONException

/**
 * Holds one target object; [kind] selects which of the implemented behaviours applies to it.
 */
class TaggedHolder(
    @JvmField val target: Any,
    @JvmField val kind: Int
) : DirectoryProvider, MenuCallback, ContentBuilder, Source, ResultCallbacks, StateListener, OnFailureListener,
    Continuation<Any?, Any?>, OnCompleteListener<Any?>, zzr, NetworkCallback, ValueSource, EventReceiver {

    companion object {
        /**
         * Cache for the sign-in-backed holder, filled on the first getInstance call; it is a
         * public mutable static, so anything may read or reset it.
         */
        @JvmField
        var instance: TaggedHolder? = null

        /**
         * Builds a platform CollectionItemInfo with the heading flag fixed to false and the given
         * selected flag, then wraps it as a kind 6 holder.
         */
        @JvmStatic
        fun obtainCollectionItemInfo(
            selected: Boolean,
            rowIndex: Int,
            rowSpan: Int,
            columnIndex: Int,
            columnSpan: Int
        ): TaggedHolder {
            val info = AccessibilityNodeInfo.CollectionItemInfo.obtain(
                rowIndex, rowSpan,
                columnIndex, columnSpan,
                false, selected
            )
            return TaggedHolder(info, 6)
        }

        @Synchronized
        @JvmStatic
        fun getInstance(context: Context): TaggedHolder {
            // The application context is passed on so the long-lived singleton does not keep a
            // reference to the caller's Activity or other short-lived context.
            val appContext = context.applicationContext
            synchronized(TaggedHolder::class.java) {
                if (instance == null) {
                    instance = TaggedHolder(appContext)
                }
                return instance!!
            }
        }
    }

    /**
     * Kind 0: loads the sign-in store, then looks up options stored under a key derived from the
     * default account. Nothing is read when no default account is saved, and options JSON that
     * fails to parse is silently ignored.
     */
    constructor(context: Context) : this(SignInStore.getInstance(context), 0) {
        val prefs = target as SignInStore
        prefs.load()
        val signInAccount = prefs.read("defaultGoogleSignInAccount")
        if (!TextUtils.isEmpty(signInAccount)) {
            val optionsJson = prefs.read(SignInStore.keyFor("googleSignInOptions", signInAccount))
            if (optionsJson != null) {
                try {
                    GoogleSignInOptions.zab(optionsJson)
                } catch (_: JSONException) {
                }
            }
        }
    }

    private fun ignoreMenuItem(menu: MenuModel?) {}

    /**
     * Kind 15. Constructing this holder also registers a bridge tagged 1 around it with the
     * client's delegate, so the registration happens as a side effect of creation.
     */
    constructor(executor: MeasurementClient, consumer: FragmentClickListener) : this(consumer, 15) {
        val callback = EventListenerBridge(this, 1)
        executor.delegate.zzC(callback)
    }

    /**
     * Copies the caller's entries into a new EnumMap, so later putStatus calls change only this
     * holder's map, not the one passed in.
     */
    constructor(map: EnumMap<ConsentType, ConsentSource>) : this(EnumMap<ConsentType, ConsentSource>(ConsentType::class.java), 23) {
        (target as EnumMap<ConsentType, ConsentSource>).putAll(map)
    }

    constructor(unaryLambda: UnaryLambda) : this(unaryLambda, 11)

    /**
     * Kind 23 gets an empty consent EnumMap so the consent methods and toString work; any other
     * kind gets an empty ArrayList with initial capacity 20.
     */
    constructor(kind: Int) : this(
        if (kind == 23) EnumMap<ConsentType, ConsentSource>(ConsentType::class.java) else ArrayList<Any?>(20),
        kind
    )

    constructor(editText: EditText) : this(
        MultiHolder(editText),
        13
    )

    /**
     * Kind 7: on API 25 (N_MR1) and above the platform-backed input content is used, below that a
     * plain record tagged 12 holding the same three values.
     */
    constructor(
        uri: Uri?,
        description: ClipDescription?,
        linkUri: Uri?
    ) : this(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) PlatformInputContent(
            uri,
            description,
            linkUri
        ) else InputContentRecord(uri, description, linkUri, 12),
        7
    )

    /**
     * Kind 5; setFlags, applyExtras, applyUri and buildContent all operate on the builder created
     * here.
     */
    constructor(
        clipData: ClipData,
        flags: Int
    ) : this(ContentCompat.createBuilder(clipData, flags), 5)

    /**
     * Maps an error code to a consent source for one type. Both 0 and -20 map to API, and any
     * unlisted code, such as 5, stores UNSET. Needs a kind 23 holder.
     */
    fun putStatusFromCode(key: ConsentType, errorCode: Int) {
        val state = when (errorCode) {
            0 -> ConsentSource.API
            30 -> ConsentSource.INITIALIZATION
            -10 -> ConsentSource.MANIFEST
            -20 -> ConsentSource.API
            -30 -> ConsentSource.TCF
            else -> ConsentSource.UNSET
        }
        (target as EnumMap<ConsentType, ConsentSource>)[key] = state
    }

    /**
     * Overwrites any earlier source stored for the same consent type.
     */
    fun putStatus(key: ConsentType, status: ConsentSource) {
        (target as EnumMap<ConsentType, ConsentSource>)[key] = status
    }

    /**
     * Holds both this holder's monitor and the store's own lock while clearing. The finally block
     * releases the store lock even if clearing throws.
     */
    @Synchronized
    fun clearPrefs() {
        val prefs = target as SignInStore
        prefs.lock.lock()
        try {
            prefs.preferences.edit().clear().apply()
        } finally {
            prefs.lock.unlock()
        }
    }

    /**
     * For a submenu, the whole chain up to the root menu is closed first. The mode change is then
     * forwarded to the presenter's callback only if one is set.
     */
    override fun onMenuModeChange(menu: MenuModel, allowAction: Boolean) {
        if (menu is SubMenuHost) {
            menu.parentMenu.rootMenu().close(false)
        }
        val listener = (target as OverflowPresenter).callback
        if (listener != null) {
            listener.onMenuModeChange(menu, allowAction)
        }
    }

    /**
     * Selecting the presenter's own top-level menu (checked by identity) is refused with false.
     * Otherwise the parent item's id is recorded as the open submenu before forwarding. A missing
     * callback yields false.
     */
    override fun onSubMenuSelected(subMenu: MenuModel): Boolean {
        val holder = target as OverflowPresenter
        if (subMenu === holder.menu) {
            return false
        }
        holder.openSubMenuId = (subMenu as SubMenuHost).parentItem.itemId
        val listener = holder.callback
        return listener?.onSubMenuSelected(subMenu) ?: false
    }

    /**
     * Returns null when the store has no root; otherwise the root's extra must be a
     * SettingsFragment or the cast throws.
     */
    override fun resolveCache(): Snapshot? {
        val dir = (target as FileStore).root
        return if (dir != null) (dir.extra as SettingsFragment) else null
    }

    override fun getCacheDir() = (target as FileStore).cacheDir

    /**
     * The consumer is wrapped in a CollectorWrapper tagged 0 before delegating. A
     * COROUTINE_SUSPENDED marker is passed back unchanged so the caller suspends; any other result
     * is replaced with Done.INSTANCE.
     */
    override fun emit(consumer: Sink, tasks: Resumable): Any? {
        val wrapper = CollectorWrapper(consumer, 0)
        val result = (target as FragmentClickListener).emit(wrapper, tasks)
        if (result === COROUTINE_SUSPENDED) {
            return result
        }
        return Done.INSTANCE
    }

    override fun getBackupDir() = (target as FileStore).backupDir

    /**
     * Each call fetches the component again and wraps it in a new LazyComponent, so callers do not
     * share one wrapper.
     */
    override fun get(): Any {
        val future = (target as ComponentSource).get() as Component
        return LazyComponent(future)
    }

    /**
     * Kind 4 holders wrap a bottom navigation bar, not a Toolbar, and are skipped. While the
     * overflow menu is still showing nothing is re-prepared. Reflection throws if the named field
     * is absent from the Toolbar in use.
     */
    override fun onPanelClosed(menu: MenuModel) {
        if (kind == 4) return
        val toolbar = target as Toolbar
        if (toolbar.isOverflowMenuShowing) return
        // Toolbar keeps its menu providers in a package-private MenuHostHelper; its onPrepareMenu
        // runs each provider in turn.
        val callbacks = Toolbar::class.java.getDeclaredField("mMenuHostHelper")
            .apply { isAccessible = true }.get(toolbar) as MenuHostHelper
        callbacks.onPrepareMenu(toolbar.menu)
    }

    /**
     * Only kind 4 reacts to selection; every other kind ignores it and returns false.
     */
    override fun onMenuItemSelected(menu: MenuModel, menuItem: MenuItem): Boolean {
        if (kind == 4) {
            // The bar keeps its selected listener in a private field with no getter.
            val listener = NavigationBarView::class.java.getDeclaredField("selectedListener")
                .apply { isAccessible = true }.get(target as BottomNavigationView) ?: return false
            val core = listener as AuthStateRunnable
            Log.d("ErosCore", "BNV onItemSelected: " + menuItem.title)
            val id = menuItem.itemId
            val erosCore = core.owner as ErosCore
            // Example: when the item for the fragment already current and visible is tapped again,
            // showFragment is skipped, but selectedTabId is still written.
            val fragment = erosCore.getFragmentForItem(id)
            // The fragment is shown again unless it is already the current one and visible.
            // The selected tab id is updated in either case, and false is always returned.
            val isSafe = erosCore.currentFragment != fragment || !fragment.isVisible
            if (isSafe) {
                erosCore.showFragment(fragment)
            }
            erosCore.selectedTabId = menuItem.itemId
            return false
        }
        return false
    }

    /**
     * Bridges a finished Task to a PendingResult. The exception is checked first, so a failed task
     * resumes with a failure. A cancelled task without an exception cancels with a null cause, and
     * only a successful one resumes with its result.
     */
    override fun onComplete(task: Task<Any?>) {
        val exception = task.exception
        val continuation = target as PendingResult<Any?>
        if (exception == null) {
            if (task.isCanceled) {
                continuation.cancel(null)
            } else {
                continuation.resumeWith(task.result)
            }
        } else {
            continuation.resumeWith(Outcomes.failure(exception))
        }
    }

    override fun getCodeCacheDir() = (target as FileStore).codeCacheDir

    /**
     * Kind 5 only: sets the flags on the wrapped platform ContentInfo builder.
     */
    override fun setFlags(flags: Int) = ContentCompat.setFlags(target as ContentInfo.Builder, flags)

    override fun onStatusChanged(event: Int) {}

    /**
     * Builds a one-off encoder session from the stored config's encoders and null-handling flag.
     * If encoding throws IOException, the text written before the failure is returned instead of
     * an exception.
     */
    fun serializeToJson(value: Any?): String {
        val writer = StringWriter()
        try {
            val converter = target as JsonEncoderConfig
            val serializer = JsonEncoderSession(
                writer,
                converter.objectEncoders,
                converter.valueEncoders,
                converter.defaultEncoder,
                converter.ignoreNullValues
            )
            serializer.encode(value)
            serializer.finish()
            serializer.writer.flush()
        } catch (_: IOException) {
        }
        return writer.toString()
    }

    /**
     * type is one-based, so index is type minus 1. Example: type 2 gives index 1, a second-level
     * channel. There, includeBasic wins over includeDetailed; with neither flag set the plain
     * channel is used. Types 3 and 1, and any type below 1 or above 5, fall to default or first
     * level as listed. Each branch checks that the channels are initialized before reading one.
     */
    override fun zza(
        type: Int,
        event: String,
        params: List<*>,
        includeBasic: Boolean,
        includeDetailed: Boolean
    ) {
        val index = type - 1
        val component = target as LoggingComponent
        val trackable: EventLog = when (index) {
            0 -> {
                val analytics = (component.owner as MeasurementService).logChannels
                MeasurementService.checkInitialized(analytics)
                analytics.firstLevel
            }
            1 -> {
                if (includeBasic) {
                    val analytics = (component.owner as MeasurementService).logChannels
                    MeasurementService.checkInitialized(analytics)
                    analytics.secondLevelBasic
                } else if (!includeDetailed) {
                    val analytics = (component.owner as MeasurementService).logChannels
                    MeasurementService.checkInitialized(analytics)
                    analytics.secondLevelPlain
                } else {
                    val analytics = (component.owner as MeasurementService).logChannels
                    MeasurementService.checkInitialized(analytics)
                    analytics.secondLevelDetailed
                }
            }
            3 -> {
                val analytics = (component.owner as MeasurementService).logChannels
                MeasurementService.checkInitialized(analytics)
                analytics.fourthLevel
            }
            4 -> {
                if (includeBasic) {
                    val analytics = (component.owner as MeasurementService).logChannels
                    MeasurementService.checkInitialized(analytics)
                    analytics.fifthLevelBasic
                } else if (!includeDetailed) {
                    val analytics = (component.owner as MeasurementService).logChannels
                    MeasurementService.checkInitialized(analytics)
                    analytics.fifthLevelPlain
                } else {
                    val analytics = (component.owner as MeasurementService).logChannels
                    MeasurementService.checkInitialized(analytics)
                    analytics.fifthLevelDetailed
                }
            }
            else -> {
                val analytics = (component.owner as MeasurementService).logChannels
                MeasurementService.checkInitialized(analytics)
                analytics.defaultLevel
            }
        }
        // Up to three parameters are passed as values. With none, or with more than three, only
        // the event name is logged and the parameters are dropped.
        when (params.size) {
            1 -> trackable.logValue(params[0], event)
            2 -> trackable.logPair(event, params[0], params[1])
            3 -> trackable.logTriple(event, params[0], params[1], params[2])
            else -> trackable.log(event)
        }
    }

    override fun getNoBackupDir() = (target as FileStore).noBackupDir

    /**
     * On success the task's result is the reCAPTCHA client, which runs the action held in target.
     * A failed task must carry an exception or checkNotNull throws.
     */
    override fun then(task: Task<Any?>): Any? {
        return if (task.isSuccessful) {
            (task.result as RecaptchaTasksClient).executeTask(target as RecaptchaAction)
        } else {
            val error = task.exception
            Preconditions.checkNotNull(error)
            // Config-fetch failures are logged at INFO, when loggable, and turned into a
            // successful task. Any other error is passed on as a failed task.
            if (error is RecaptchaConfigException) {
                if (Log.isLoggable("RecaptchaHandler", Log.INFO)) {
                    Log.i("RecaptchaHandler", "Ignoring error related to fetching recaptcha config - ${error.message}")
                }
                Tasks.forResult("")
            } else {
                Tasks.forException<Any?>(error!!)
            }
        }
    }

    /**
     * For kind 23 the text is "1" followed by one code per ConsentType in declaration order. Types
     * never stored contribute UNSET's code, so the length is always one more than the number of
     * consent types.
     */
    override fun toString(): String {
        when (kind) {
            23 -> {
                val builder = StringBuilder("1")
                for (key in ConsentType.values()) {
                    val source = (target as EnumMap<ConsentType, ConsentSource>)[key] ?: ConsentSource.UNSET
                    builder.append(source.code)
                }
                return builder.toString()
            }
            else -> return super.toString()
        }
    }

    /**
     * Kind 5 only: builds the platform ContentInfo and wraps it in the library's payload type.
     */
    override fun buildContent(): ContentPayload {
        val info = (target as ContentInfo.Builder).build()
        return ContentPayload(PlatformContent(info))
    }

    /**
     * Only RetryableException schedules a retry; every other failure is ignored here.
     */
    override fun onFailure(exception: Exception) {
        if (exception is RetryableException) {
            TokenRefresher.logger.info("Failure to refresh token; scheduling refresh after failure")
            val refresher = target as RefreshTask
            val handler = refresher.tokenRefresher as TokenRefresher
            val delaySeconds = handler.retryDelaySeconds.toInt()
            // Doubles the delay from 30 up to 960 seconds; any other value restarts at 30.
            handler.retryDelaySeconds = when (delaySeconds) {
                30, 60, 120, 240, 480 -> 2L * handler.retryDelaySeconds
                960 -> 960L
                else -> 30L
            }
            val currentSystemTime = System.currentTimeMillis()
            handler.nextRefreshMillis = handler.retryDelaySeconds * 1000L + currentSystemTime
            TokenRefresher.logger.info("Scheduling refresh for ${handler.nextRefreshMillis}")
            handler.mainHandler.postDelayed(handler.refreshRunnable, handler.retryDelaySeconds * 1000L)
        }
    }

    /**
     * The data directory is the File held as the root's content; the cast throws if the content is
     * not a File.
     */
    override fun getDataDir() = (target as FileStore).root.content as File

    override fun applyExtras(extras: Bundle?) {
        ContentCompat.setExtras(target as ContentInfo.Builder, extras)
    }

    override fun applyUri(uri: Uri?) {
        ContentCompat.setLinkUri(target as ContentInfo.Builder, uri)
    }

    /**
     * Progress and status notifications need no action for any kind.
     */
    override fun onProgress(state: Int, rate: Float) {}

    /**
     * Every bundle is logged with the same fixed origin and event-name strings; only the
     * parameters vary.
     */
    override fun logEvent(e: Bundle) {
        (target as EventConnectorImpl).logEvent("clx", "_ae", e)
    }

    override fun onDataRemoved(event: Int) {}

    override fun getLogDir() = (target as FileStore).logDir

    /**
     * Passes every argument unchanged to the wrapped handler's onResponse.
     */
    override fun reportFailure(
        url: String?,
        status: Int,
        error: IOException?,
        body: ByteArray?,
        headers: Map<*, *>?
    ) {
        (target as NetworkHandler).onResponse(url, status, error, body, headers)
    }
}
