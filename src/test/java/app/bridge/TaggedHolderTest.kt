/*
 * Tests TaggedHolder, whose constructor arguments pick the role it plays: consent map, sign-in
 * store, JSON serializer, task callbacks, menu callbacks, file store, content builder and token
 * retry. Each test builds a holder around fakes or Robolectric objects, calls that role's methods
 * and checks the values or side effects they leave.
 */
package app.bridge

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ContentInfo
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuProvider
import auth.RecaptchaConfigException
import auth.TokenRefresher
import await.PendingResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaAction
import com.google.android.recaptcha.RecaptchaTasksClient
import com.oops.eros.ErosCore
import com.oops.eros.R
import common.SettingsFragment
import errors.RetryableException
import filestore.FileStore
import json.JsonEncoderConfig
import menus.MenuModel
import menus.ResultCallbacks
import menus.SubMenuHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import scheduling.RefreshTask
import tracking.ConsentSource
import tracking.ConsentType
import widget.OverflowPresenter
import java.io.File
import java.time.Duration
import java.util.EnumMap

@RunWith(RobolectricTestRunner::class)
class TaggedHolderTest {

    // 1. Consent
    @Test
    fun consentCodesAndString() {
        val holder = TaggedHolder(23)
        // Codes map to sources: 0 gives API, 30 INITIALIZATION, -30 TCF and 99 UNSET.
        holder.putStatusFromCode(ConsentType.AD_STORAGE, 0)
        holder.putStatusFromCode(ConsentType.ANALYTICS_STORAGE, 30)
        holder.putStatusFromCode(ConsentType.AD_USER_DATA, -30)
        holder.putStatusFromCode(ConsentType.AD_PERSONALIZATION, 99)
        // A leading 1, then one source code per ConsentType in declaration order.
        assertEquals("1124-", holder.toString())
        // A second put replaces the type's source: -10 gives MANIFEST and -20 gives API.
        holder.putStatusFromCode(ConsentType.AD_STORAGE, -10)
        holder.putStatusFromCode(ConsentType.AD_PERSONALIZATION, -20)
        assertEquals("13241", holder.toString())
        val given = EnumMap<ConsentType, ConsentSource>(ConsentType::class.java)
        given[ConsentType.AD_USER_DATA] = ConsentSource.TCF
        // The holder copies the map, so the AD_STORAGE entry added afterwards stays unset in the
        // string.
        val copy = TaggedHolder(given)
        given[ConsentType.AD_STORAGE] = ConsentSource.API
        assertEquals("1--4-", copy.toString())
    }

    // 2. Sign-in store
    @Test
    fun signInStoreLoadsAndClears() {
        val app = RuntimeEnvironment.getApplication()
        val store = SignInStore.getInstance(app)
        // Stores account 42 and, under its options key, a value that is not valid JSON.
        store.preferences.edit().putString("defaultGoogleSignInAccount", "42")
            .putString(SignInStore.keyFor("googleSignInOptions", "42"), "{not json").commit()
        val holder = TaggedHolder(app)
        // A holder built from the context wraps the same store singleton.
        assertSame(store, holder.target)
        // keyFor joins the name and the id with a colon.
        assertEquals("{not json", store.read("googleSignInOptions:42"))
        // load returns two entries for the two keys written, the invalid JSON one included.
        assertEquals(2, store.load().size)
        // Clearing the cached instance makes getInstance build a new one, which later calls then
        // return.
        TaggedHolder.instance = null
        val single = TaggedHolder.getInstance(app)
        assertSame(single, TaggedHolder.getInstance(app))
        // clearPrefs leaves no preference behind.
        single.clearPrefs()
        assertTrue(store.preferences.all.isEmpty())
    }

    // 3. JSON and tasks
    @Test
    fun serializeToJsonWritesMapsAndLists() {
        // No object encoders, a value encoder for StringBuilder, toString as the default, and null
        // map entries skipped.
        val config = JsonEncoderConfig(
            emptyMap(), mapOf(StringBuilder::class.java to { v: Any -> "sb:$v" }), { v: Any -> v.toString() }, true
        )
        val json = TaggedHolder(config, 0).serializeToJson(
            mapOf("a" to 1, "b" to listOf("x", true, null), "c" to null, "d" to StringBuilder("s"))
        )
        // Entry c is dropped as a null map value, the null in list b is kept, and d goes through
        // its value encoder.
        assertEquals("{\"a\":1,\"b\":[\"x\",true,null],\"d\":\"sb:s\"}", json)
    }

    @Test
    fun tasksResumeOrCancelPendingResult() {
        val seen = ArrayList<Any?>()
        val pending = object : PendingResult<Any?> {
            override fun resumeWith(result: Any?) { seen.add(result) }
            override fun cancel(cause: Throwable?): Boolean = seen.add("cancelled")
        }
        val holder = TaggedHolder(pending, 0)
        val boom = IllegalStateException("boom")
        // A result resumes with the value, an exception resumes with a failed Result, and a
        // cancelled task calls cancel.
        holder.onComplete(Tasks.forResult<Any?>("v"))
        holder.onComplete(Tasks.forException<Any?>(boom))
        holder.onComplete(Tasks.forCanceled<Any?>())
        assertEquals(listOf("v", Result.failure<Any?>(boom), "cancelled"), seen)

        val action = RecaptchaAction()
        val client = object : RecaptchaTasksClient {
            override fun executeTask(action: RecaptchaAction): Task<String> = Tasks.forResult("token")
        }
        val step = TaggedHolder(action, 0)
        // A successful client task runs the action on the client and gives its token.
        assertEquals("token", (step.then(Tasks.forResult<Any?>(client)) as Task<*>).result)
        // A recaptcha config failure turns into an empty token, not an error.
        val ignored = step.then(Tasks.forException<Any?>(RecaptchaConfigException("no config"))) as Task<*>
        assertEquals("", ignored.result)
        // Any other failure is passed on unchanged.
        assertSame(boom, (step.then(Tasks.forException<Any?>(boom)) as Task<*>).exception)
    }

    // 4. Menus, file store, content builder, retry delay
    @Test
    fun menuCallbacks() {
        var closedAll: Boolean? = null
        val root = object : MenuModel {
            override fun rootMenu() = this
            override fun close(closeAllMenus: Boolean) { closedAll = closeAllMenus }
        }
        val sub = object : SubMenuHost {
            override val parentMenu: MenuModel = root
            override val parentItem: MenuItem = RoboMenuItem(7)
            override fun rootMenu() = root
            override fun close(closeAllMenus: Boolean) {}
        }
        val calls = ArrayList<String>()
        val callback = object : ResultCallbacks {
            override fun onMenuModeChange(menu: MenuModel, allowAction: Boolean) { calls.add("closed $allowAction") }
            override fun onSubMenuSelected(subMenu: MenuModel): Boolean = calls.add("opened")
        }
        val presenter = OverflowPresenter(callback, root)
        val holder = TaggedHolder(presenter, 0)
        // Closing the submenu closes its root with closeAllMenus false and tells the callback with
        // allowAction true.
        holder.onMenuModeChange(sub, true)
        assertEquals(false, closedAll)
        // A menu that is not a SubMenuHost gives false without calling the callback.
        assertFalse(holder.onSubMenuSelected(root))
        // For a submenu the callback's answer is returned, and the id of its parent item, 7, is
        // kept.
        assertTrue(holder.onSubMenuSelected(sub))
        assertEquals(7, presenter.openSubMenuId)
        assertEquals(listOf("closed true", "opened"), calls)

        // Kind 4: the bottom bar's callback selects ErosCore's tab through its listener.
        val core = Robolectric.buildActivity(ErosCore::class.java).setup().get()
        val bar = core.bottomNavigationView
        // Kind 4 returns false at once; the tab is selected only after the main looper runs what
        // was posted.
        assertFalse(TaggedHolder(bar, 4).onMenuItemSelected(root, bar.menu.findItem(R.id.menu_opt)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.menu_opt, core.selectedTabId)
        assertSame(core.optFragment, core.currentFragment)
        assertTrue(core.optFragment.isVisible)

        // A Toolbar's closed panel prepares its menu providers' menus.
        val toolbar = Toolbar(core)
        var prepared = 0
        toolbar.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {}
            override fun onPrepareMenu(menu: Menu) { prepared++ }
            override fun onMenuItemSelected(menuItem: MenuItem) = false
        })
        // Closing the panel prepares each menu provider's menu once.
        TaggedHolder(toolbar, 0).onPanelClosed(root)
        assertEquals(1, prepared)
    }

    @Test
    fun fileStoreDirectories() {
        val dirs = (1..6).map { File("d$it") }
        val snapshot = SettingsFragment()
        // The root's content is the data directory, and its extra is the snapshot.
        val holder = TaggedHolder(FileStore(FileStore.Root(dirs[0], snapshot), dirs[1], dirs[2], dirs[3], dirs[4], dirs[5]), 0)
        val got = listOf(holder.getDataDir(), holder.getCacheDir(), holder.getBackupDir(),
            holder.getCodeCacheDir(), holder.getNoBackupDir(), holder.getLogDir())
        // The getters return the six directories in the order given.
        assertEquals(dirs, got)
        assertSame(snapshot, holder.resolveCache())
    }

    @Test
    fun contentBuilder() {
        val clip = ClipData.newPlainText("label", "text")
        val holder = TaggedHolder(clip, ContentInfo.SOURCE_CLIPBOARD)
        val extras = Bundle()
        val uri = Uri.parse("https://example.com/a")
        // Flags, extras and uri set before build all reach the built ContentInfo as the same
        // instances.
        holder.setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT)
        holder.applyExtras(extras)
        holder.applyUri(uri)
        val info = holder.buildContent().content.info
        assertSame(clip, info.clip)
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, info.source)
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, info.flags)
        assertSame(extras, info.extras)
        assertSame(uri, info.linkUri)
    }

    @Test
    fun retryDelayDoublesUpToCap() {
        var runs = 0
        val refresher = TokenRefresher(Handler(Looper.getMainLooper())) { runs++ }
        val holder = TaggedHolder(RefreshTask(refresher), 0)
        val delays = ArrayList<Long>()
        // Starting delays of 30 and 480 double, 960 stays at the cap, and 0 and 45 reset to 30.
        for (start in listOf(30L, 480L, 960L, 0L, 45L)) {
            refresher.retryDelaySeconds = start
            holder.onFailure(RetryableException("retry"))
            delays.add(refresher.retryDelaySeconds)
        }
        assertEquals(listOf(60L, 960L, 960L, 30L, 30L), delays)
        val before = System.currentTimeMillis()
        // From 30 the delay doubles to 60, and the next refresh is set about 60 s ahead.
        holder.onFailure(RetryableException("retry"))
        assertTrue(refresher.nextRefreshMillis - before in 60000L..61000L)
        // A failure that is not retryable leaves the delay unchanged.
        holder.onFailure(IllegalStateException("other"))
        assertEquals(60L, refresher.retryDelaySeconds)
        // Thirty seconds of main looper time run the refresh runnable twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(2, runs)
    }
}
