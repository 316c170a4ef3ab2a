/*
 * Dispatches many unrelated Android, Play services, coroutine and data-layer callbacks through one
 * class: the constructor fixes an integer type and an untyped value, and each method casts value
 * to the object it needs (a ContentInfo, a CountDownLatch, a StateHolder, a ModelSerializer, a
 * DatabaseRef and so on). A method therefore only works on an instance built with the matching
 * value. The larger methods decode stored documents, write batches and targets into model records.
 * They also turn user maps, lists and scalars into value messages while recording field paths and
 * transforms in a parse accumulator. State changes are merged into an atomic holder through a
 * compare-and-set retry loop.
 */
package app.adapter

import android.content.ClipData
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.ContentInfo
import android.view.MenuItem
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.B
import androidx.appcompat.widget.G
import androidx.appcompat.widget.N_3
import androidx.appcompat.widget.c_2
import androidx.appcompat.widget.Toolbar
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.H_2
import androidx.fragment.app.P_2
import androidx.fragment.app.z_2
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.google.android.gms.common.api.internal.t_2
import com.google.android.gms.common.internal.e_2
import com.google.android.gms.internal.base.zac
import com.google.android.gms.internal.fido.zzp
import com.google.android.gms.internal.fido.zzs
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.protobuf.Timestamp

import java.util.Collections
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import app.accessibility.NodeProviderApi26
import app.accessibility.NodeProviderLegacy
import app.bridge.TaggedHolder
import app.check.Assertions
import app.collection.ImmutableKeySet
import app.common.Contract
import app.content.ContentData
import app.core.Boundary
import app.core.EngineHolder
import app.core.FilterGroup
import app.core.ModelSerializer
import app.core.ParseContext
import app.core.QuerySpec
import app.core.QueryTarget
import app.core.SortOrder
import app.core.ViewEngine
import app.credential.CredentialRequest
import app.enums.EnumSupport
import app.fido.FidoClient
import app.fido.ResultCallback
import app.flow.StateHolder
import app.index.FieldOrder
import app.index.IndexMessage
import app.local.Purpose
import app.local.TargetRecord
import app.menu.CascadingPopup
import app.menu.HoverListener
import app.menu.HoverRunnable
import app.model.DatabaseRef
import app.model.DocumentFieldPath
import app.model.DocumentId
import app.model.FieldData
import app.model.IndexSegment
import app.model.MutableDoc
import app.model.ResourceLocation
import app.mutation.FieldOperation
import app.mutation.ServerTimeOperation
import app.mutation.WriteBatchRecord
import app.parse.UserDataAccumulator
import app.proto.ArrayMessage
import app.proto.MapMessage
import app.proto.ValueMessage
import app.proto.WriteMessage
import app.service.RemoteClient
import app.service.RemoteService
import app.state.ActiveState
import app.state.FinalState
import app.state.IdleState
import app.state.SyncState
import app.state.UnsetState
import app.stored.StoredDocument
import app.stored.StoredTarget
import app.stored.StoredWriteBatch
import app.supply.ValueSupplier
import app.sync.CheckedSink
import app.sync.Symbols
import app.text.TextViewHelper
import app.transport.EventDatabaseHelper
import app.util.ConvertOptions
import app.util.PojoConverter
import app.values.DeleteSentinel
import app.values.DocumentRef
import app.values.SentinelValue
import app.values.TimestampSentinel

/**
 * Every overridden callback begins by casting value, so calling it on an instance whose value is
 * of another kind fails with ClassCastException; callers must pair each constructor with the
 * interfaces the instance is handed out as.
 */
class Adapter : ValueSupplier, Contract, ContentData, t_2, Observer<Any?>, ActivityResultCallback<Any?>, e_2, Flow<Any?>, OnSuccessListener<Any?>, OnFailureListener, OnCanceledListener, app.widget.ItemClickHandler, HoverListener, MenuBuilder.Callback {
    // Role of this instance; selects the behaviour of the shared methods below.
    @JvmField
    val type: Int

    /**
     * The payload each method casts to its own expected class; for example the type-only
     * constructor puts an AtomicInteger here for type 14 and a CountDownLatch for type 25.
     */
    @JvmField
    var value: Any? = null

    /**
     * The client argument is not stored; type 27 makes accept take its else branch, which sends
     * this request.
     */
    constructor(client: FidoClient, request: CredentialRequest) {
        type = 27
        value = request
    }

    /**
     * Stores the pair as given, so the caller must supply a value whose class matches what the
     * methods selected by this type will cast it to.
     */
    constructor(value: Any?, type: Int) {
        this.type = type
        this.value = value
    }

    /**
     * Creates a default value for the given type, so the instance is usable without a
     * caller-supplied payload.
     */
    constructor(type: Int) {
        this.type = type
        when (type) {
            // Type 4 leaves value null, so any method that casts value must not be used on it.
            4 -> {}
            // Chooses the node provider class by platform level: Android O (API 26) and later get
            // NodeProviderApi26, older releases NodeProviderLegacy, and both receive this adapter.
            10 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                value = NodeProviderApi26(this)
            } else {
                value = NodeProviderLegacy(this)
            }
            14 -> value = AtomicInteger(0)
            // Starts at UnsetState, which updateState treats like an idle state and replaces with
            // the first state it is given.
            15 -> value = StateHolder(UnsetState.INSTANCE)
            // A count of one means the first of onSuccess, onFailure or onCanceled releases every
            // waiter, and later calls change nothing.
            25 -> value = CountDownLatch(1)
            else -> value = HashSet<Any?>()
        }
    }

    /**
     * Type 2 keeps the holder's list as a String array that toString reads as alternating name and
     * value entries; toArray with a String array throws ArrayStoreException if an element is not a
     * String.
     */
    constructor(holder: TaggedHolder) {
        type = 2
        val items = holder.target as ArrayList<*>
        value = items.toArray(arrayOfNulls<String>(items.size))
    }

    constructor(form: TextView) {
        type = 21
        value = TextViewHelper(form)
    }

    /**
     * Type 24 keeps the block and runs it again on every collect, so each collector gets its own
     * run.
     */
    constructor(block: suspend FlowCollector<Any?>.() -> Unit) {
        type = 24
        value = block
    }

    /**
     * Type 8 wraps a platform ContentInfo that clip, flags, source, wrapped and toString all read.
     */
    constructor(contentInfo: ContentInfo) {
        type = 8;
        value = contentInfo;
    }

    /**
     * Posts a delayed hover action for the submenu that follows the hovered menu, after cancelling
     * anything already pending.
     */
    override fun hoverEntered(menu: MenuBuilder, item: MenuItem) {
        val popup = value as CascadingPopup
        // A null token removes every pending callback and message on the handler, not only those
        // of this menu.
        popup.handler.removeCallbacksAndMessages(null)
        val infos = popup.infos
        // The range includes infos.size; that extra pass only returns when no entry's menu is the
        // hovered one, so the index is never read out of bounds.
        for (i in 0..infos.size) {
            if (i == infos.size) {
                return
            }
            if (menu === infos[i].menu) {
                val next = i + 1
                // Runs after 200 ms and is tokened with menu so hoverExited can cancel it; with
                // three entries, hovering the menu at index 1 passes infos[2], and hovering index
                // 2 passes null.
                popup.handler.postAtTime(HoverRunnable(this, if (next < infos.size) infos[next] else null, item, menu, 0), menu, SystemClock.uptimeMillis() + 200)
                return
            }
        }
    }

    /**
     * Type 16 sends a parcel built from value and completes the task at once; every other type
     * hands the credential request to the service and leaves completion to the callback.
     */
    override fun accept(client: Any?, taskSource: Any?) {
        when (type) {
            16 -> {
                val service : RemoteService = (client as RemoteClient).getService() as RemoteService
                // The parcel from zaa is filled by zac.zac with value, then passed to zad with
                // code 1.
                val parcel = service.zaa()
                zac.zac(parcel, value as com.google.android.gms.common.internal.t_2)
                service.zad(1, parcel)
                (taskSource as TaskCompletionSource<Any?>).setResult(null)
            }
            else -> {
                val service = (client as zzp).getService() as zzs
                // ResultCallback holds the task source, so the task only completes when the
                // service answers through it.
                service.zzc(ResultCallback(taskSource as TaskCompletionSource<*>), value as CredentialRequest)
            }
        }
    }

    /**
     * Like flags, source and wrapped, reads straight from the ContentInfo and is only valid for
     * type 8.
     */
    override fun clip(): ClipData {
        val contentInfo = value as ContentInfo
        return contentInfo.clip
    }

    override fun flags(): Int {
        val contentInfo = value as ContentInfo
        return contentInfo.flags
    }

    override fun wrapped(): ContentInfo {
        return value as ContentInfo
    }

    // Runs the stored block against a checked collector and always releases it afterwards.
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // The block emits through this sink instead of the raw collector, and the sink gets the
        // calling coroutine's context.
        val safeSink = CheckedSink(collector, coroutineContext)
        try {
            (value as suspend FlowCollector<Any?>.() -> Unit).invoke(safeSink)
        } finally {
            // Runs on normal completion and on any exception, cancellation included.
            safeSink.releaseIntercepted()
        }
    }

    /**
     * Delivers an activity result to the fragment that launched it, or logs a warning and drops
     * the result.
     */
    override fun onActivityResult(result: Any?) {
        val activityResult = result as ActivityResult
        val fragmentManager = value as P_2
        // pollLast removes the newest launch entry, so results are matched to launches newest
        // first; an empty deque yields null.
        val launched = fragmentManager.F.pollLast()
        if (launched == null) {
            Log.w("FragmentManager", "No Activities were started for result for " + this)
            return
        }
        val who = launched.a
        val fragment = fragmentManager.c.i(who)
        if (fragment == null) {
            Log.w("FragmentManager", "Activity result delivered for unknown Fragment " + who)
            return
        }
        // The entry's b is passed as the request code, followed by the result code and intent data
        // from the ActivityResult.
        fragment.onActivityResult(launched.b, activityResult.resultCode, activityResult.data)
    }

    /**
     * Type 3 returns its value unchanged; any other type builds a new EventDatabaseHelper on every
     * call.
     */
    override fun get(): Any? {
        when (type) {
            3 -> return value
            else -> {
                // Here value must itself be an Adapter whose value is the Context, for example a
                // type 3 instance wrapping the application context.
                return EventDatabaseHelper(EventDatabaseHelper.SCHEMA_VERSION, (value as Adapter).value as Context?, "com.google.android.datatransport.events")
            }
        }
    }

    override fun onMenuModeChange(menu: MenuBuilder) {
        // Forwards only when B is set; otherwise the mode change is ignored.
        if ((value as ActionMenuView).B != null) {
            (value as ActionMenuView).B.onMenuModeChange(menu)
        }
    }

    /**
     * Returns true as soon as one provider's check succeeds. It returns false when G is null or no
     * provider succeeds.
     */
    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
        val listener = (value as ActionMenuView).G
        if (listener != null) {
            // G is expected to be an Adapter whose value is a Toolbar.
            val toolbar = (listener as Adapter).value
            for (provider in (toolbar as Toolbar).N_3.c_2) {
                if ((provider as H_2).a.p()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Once a non-null lifecycle owner arrives and the dialog fragment shows a dialog, its view
     * becomes the dialog's content view; a null owner does nothing.
     */
    override fun onChanged(newValue: Any?) {
        val owner = newValue as LifecycleOwner?
        if (owner != null) {
            val dialogFragment = value as DialogFragment
            if (dialogFragment.showsDialog) {
                val view = dialogFragment.requireView()
                // A view can have only one parent, so a view already placed in a container cannot
                // be moved into the dialog.
                if (view.parent != null) throw IllegalStateException("DialogFragment can not be attached to a container view")
                if (dialogFragment.dialog != null) {
                    if (FragmentManager.isLoggingEnabled(Log.DEBUG)) Log.d("FragmentManager", "DialogFragment " + this + " setting the content view on " + dialogFragment.dialog)
                    dialogFragment.requireDialog().setContentView(view)
                }
            }
        }
    }

    override fun source(): Int {
        val contentInfo = value as ContentInfo
        return contentInfo.source
    }

    /**
     * Removes only callbacks tokened with this menu, that is the runnable hoverEntered posted for
     * it.
     */
    override fun hoverExited(menu: MenuBuilder?, item: MenuItem?) {
        (value as CascadingPopup).handler.removeCallbacksAndMessages(menu)
    }

    /**
     * Success, failure and cancellation all count the same latch down, so a waiter learns only
     * that the task finished, not how.
     */
    override fun onCanceled() {
        (value as CountDownLatch).countDown()
    }

    override fun onFailure(e: Exception) {
        (value as CountDownLatch).countDown()
    }

    override fun onSuccess(result: Any?) {
        (value as CountDownLatch).countDown()
    }

    /**
     * Converts a map or POJO into document field data and accepts only a map-shaped result.
     */
    fun toValue(data : HashMap<*, *>, context: ParseContext): FieldData {
        if (data.javaClass.isArray()) {
            throw IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was an array")
        }
        val parseValue = parseValue(PojoConverter.convert(data, ConvertOptions.DEFAULT), context)
        // Only a value whose valueTypeCase is 11 is wrapped; any other result throws below, naming
        // the input's runtime class.
        if (parseValue!!.valueTypeCase() == 11) {
            return FieldData(parseValue)
        }
        throw IllegalArgumentException(String.format("Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was of type: %s", data.javaClass.name))
    }

    /**
     * Returns null for every id, so no virtual node info is produced here.
     */
    fun createNodeInfo(virtualViewId: Int): AccessibilityNodeInfoCompat? {
        return null
    }

    fun findFocusedNode(focus: Int): AccessibilityNodeInfoCompat? {
        return null
    }

    /**
     * Decodes a stored document by its type case: 0 is a missing document, 1 a found document, 2
     * an unknown document, and anything else fails.
     */
    fun decodeDocument(stored: StoredDocument): MutableDoc {
        val typeCase = EnumSupport.ordinalOf(stored.documentTypeCase())
        val serializer = value as ModelSerializer
        if (typeCase != 0) {
            if (typeCase != 1) {
                if (typeCase != 2) {
                    Assertions.fail("Unknown MaybeDocument %s", stored)
                    // Ends the branch even if fail returns, so decoding never falls through with
                    // no document.
                    throw NullPointerException()
                }
                val unknown = stored.unknownDocument()
                val key = serializer.decodeKey(unknown.name())
                val version = ModelSerializer.decodeVersion(unknown.version())
                val document = MutableDoc(key)
                document.version = version
                // An unknown document always gets state 2, whether or not committed mutations are
                // flagged, along with empty field data.
                document.documentType = 4
                document.data = FieldData()
                document.documentState = 2
                return document
            }
            val proto = stored.document()
            val committed = stored.hasCommittedMutations()
            val key = serializer.decodeKey(proto.name())
            val version = ModelSerializer.decodeVersion(proto.updateTime())
            val data = FieldData.fromFields(proto.fields())
            val document = MutableDoc(key)
            // A found document takes the update time as its version and the stored fields as its
            // data.
            document.setFound(version, data)
            if (committed) {
                document.documentState = 2
            }
            return document
        }
        val missing = stored.noDocument()
        val committed = stored.hasCommittedMutations()
        // A missing document is versioned by its read time, not an update time.
        val document = MutableDoc.newMissing(serializer.decodeKey(missing.name()), ModelSerializer.decodeVersion(missing.readTime()))
        if (committed) {
            document.documentState = 2
        }
        return document
    }

    /**
     * Rebuilds a batch from storage: base writes decode one to one, while a write and a following
     * transform write merge into one mutation.
     */
    fun decodeWriteBatch(batch: StoredWriteBatch): WriteBatchRecord {
        val batchId = batch.batchId()
        val writeTime = batch.localWriteTime()
        val serializer = value as ModelSerializer
        // Keeps the local write time at full nanosecond precision.
        val localWriteTime = Moment(writeTime.seconds, writeTime.nanos)
        val baseCount = batch.baseWriteCount()
        val baseMutations = ArrayList<Any?>(baseCount)
        for (i in 0 until baseCount) {
            baseMutations.add(serializer.decodeMutation(batch.baseWrite(i)))
        }
        val mutations = ArrayList<Any?>(batch.writeCount())
        var i = 0
        while (i < batch.writeCount()) {
            val write = batch.write(i)
            // When a write is merged with the following transform, i jumps to that transform and
            // the i++ below steps past it. Example: writes [set A, transform A, patch B] decode
            // to two mutations: A carrying the transforms, then B.
            val next = i + 1
            // A transform write directly after a patch or set write is folded into it.
            if (next < batch.writeCount() && batch.write(next).hasTransform()) {
                // The write being extended must carry an update, because transforms are attached
                // to it.
                Assertions.hardAssert(batch.write(i).hasUpdate(), "TransformMutation should be preceded by a patch or set mutation")
                val builder = WriteMessage.newBuilder(write)
                for (transform in batch.write(next).transform().fieldTransforms()) {
                    // copyOnWrite is called before every direct change to builder.instance so the
                    // change does not touch a message already built from this builder.
                    builder.copyOnWrite()
                    WriteMessage.addTransform(builder.instance, transform)
                }
                mutations.add(serializer.decodeMutation(builder.build()))
                i = next
            } else {
                mutations.add(serializer.decodeMutation(write))
            }
            i++
        }
        // Base mutations and regular mutations stay in separate lists in the record.
        return WriteBatchRecord(batchId, localWriteTime, baseMutations, mutations)
    }

    /**
     * Decodes a stored target into a record, taking type case 0 as a structured query and type
     * case 1 as a documents target.
     */
    fun decodeTarget(stored: StoredTarget): TargetRecord {
        val targetId = stored.targetId()
        val version = ModelSerializer.decodeVersion(stored.snapshotVersion())
        val limboFreeVersion = ModelSerializer.decodeVersion(stored.lastLimboFreeVersion())
        val resumeToken = stored.resumeToken()
        val sequenceNumber = stored.lastListenSequence()
        val ordinal = stored.targetTypeCase().ordinal
        val target: QueryTarget
        if (ordinal != 0) {
            if (ordinal != 1) {
                Assertions.fail("Unknown targetType %d", stored.targetTypeCase())
                throw NullPointerException()
            }
            val documents = stored.documents()
            val count = documents.documentCount()
            // A documents target must hold exactly one document; any other count fails the
            // assertion.
            Assertions.hardAssert(count == 1, "DocumentsTarget contained other than 1 document %d", count)
            val path = ModelSerializer.decodePath(documents.document())
            // A decoded path of exactly four segments maps to the empty location; a longer one
            // goes through stripPrefix.
            val localPath = if (path.segments.size == 4) ResourceLocation.EMPTY else ModelSerializer.stripPrefix(path)
            target = QuerySpec(localPath).toTarget()
        } else {
            val queryTarget = stored.query()
            val parent = queryTarget.parent()
            val query = queryTarget.structuredQuery()
            val parentPath = ModelSerializer.decodePath(parent)
            var path: ResourceLocation
            if (parentPath.segments.size == 4) {
                path = ResourceLocation.EMPTY
            } else {
                path = ModelSerializer.stripPrefix(parentPath)
            }
            val fromCount = query.fromCount()
            val collectionGroup: String?
            if (fromCount > 0) {
                Assertions.hardAssert(fromCount == 1, "StructuredQuery.from with more than one collection is not supported.")
                val selector = query.from()
                if (selector.allDescendants()) {
                    collectionGroup = selector.collectionId()
                } else {
                    path = path.append(selector.collectionId())
                    collectionGroup = null
                }
            } else {
                collectionGroup = null
            }
            val filters: List<*>
            if (query.hasWhere()) {
                val filter = ModelSerializer.decodeFilter(query.where())
                // A flat conjunction is unpacked into its parts; anything else stays a single filter.
                if (filter is FilterGroup && filter.filters.none { it is FilterGroup } && filter.isConjunction()) {
                    filters = Collections.unmodifiableList(filter.filters)
                } else {
                    filters = Collections.singletonList(filter)
                }
            } else {
                // No where clause means no filters, not one empty filter.
                filters = Collections.EMPTY_LIST
            }
            val orderCount = query.orderByCount()
            val orderBy: List<*>
            if (orderCount > 0) {
                val orders = ArrayList<SortOrder>(orderCount)
                orderBy = orders
                for (i in 0 until orderCount) {
                    val order = query.orderBy(i)
                    val fieldPath = DocumentFieldPath.fromServerFormat(order.field().fieldPath())
                    // Direction ordinal 1 maps to 1 and 2 to 2, so valid values pass through
                    // unchanged; any other ordinal fails.
                    val direction = order.direction().ordinal
                    var dir = 1
                    if (direction != 1) {
                        dir = 2
                        if (direction != 2) {
                            Assertions.fail("Unrecognized direction %d", order.direction())
                            throw NullPointerException()
                        }
                    }
                    orders.add(SortOrder(dir, fieldPath))
                }
            } else {
                orderBy = Collections.EMPTY_LIST
            }
            // -1 marks a query with no limit.
            val limit = if (query.hasLimit()) query.limit().value().toLong() else -1L
            val startAt: Boundary?
            if (query.hasStartAt()) {
                val values = query.startAt().values()
                // A start bound keeps before as given, while the end bound below inverts it.
                // Example: before true gives Boundary(values, true) at the start but
                // Boundary(values, false) at the end.
                val before = query.startAt().before()
                startAt = Boundary(values, before)
            } else {
                startAt = null
            }
            val endAt: Boundary?
            if (query.hasEndAt()) {
                val values = query.endAt().values()
                val inclusive = !query.endAt().before()
                endAt = Boundary(values, inclusive)
            } else {
                endAt = null
            }
            target = QueryTarget(path, collectionGroup, filters, orderBy, limit, startAt, endAt)
        }
        // Every decoded target is recorded with the LISTEN purpose and null as the last argument.
        return TargetRecord(target, targetId, sequenceNumber, Purpose.LISTEN, version, limboFreeVersion, resumeToken, null)
    }

    /**
     * Reads the holder's raw state and turns the NULL marker back into null for the caller.
     */
    fun currentState(): SyncState? {
        val holder = value as StateHolder
        val nullMarker = Symbols.NULL
        val state = StateHolder.STATE.get(holder)
        return (if (state === nullMarker) null else state) as SyncState?
    }

    override fun toString(): String {
        when(type){
            2 -> {
                val sb = StringBuilder()

                for (i in 0 until (value as Array<String?>).size / 2){
                    var element: Any? = null
                    if (i * 2 >= 0){
                        if (i * 2 < (value as Array<String?>).size){
                            element = (value as Array<String?>)[i * 2]
                        }
                    }
                    sb.append(element)
                    sb.append(": ")
                    element = null
                    if (i * 2 + 1 >= 0){
                        if (i * 2 + 1< (value as Array<String?>).size){
                            element = (value as Array<String?>)[i * 2 + 1]
                        }
                    }
                    sb.append(element)
                    sb.append("\n")
                }
                return sb.toString()
            }
            8 -> return "ContentInfoCompat{${(value as ContentInfo)}}"

            else -> return(super.toString())
        }
    }

    /**
     * Returns the key set for a target: the limbo document's key when its resolution was received,
     * otherwise the empty set.
     */
    fun keysForTarget(targetId: Int): ImmutableKeySet {
        val engine: ViewEngine = (value as EngineHolder).engine()
        val entry = engine.limboResolutions.get(targetId)
        val keys: ImmutableKeySet
        if (entry != null && entry.received) {
            // insert is called on the shared EMPTY_SET and its result is returned as the key set.
            keys = DocumentId.EMPTY_SET.insert(entry.key)
        } else {
            keys = DocumentId.EMPTY_SET
            // Returns the empty set only when none of the target's queries has a view; a query
            // with a view throws.
            if (engine.queriesByTarget.containsKey(targetId)) {
                for (query in engine.queriesByTarget.get(targetId) as List<QuerySpec>) {
                    if (engine.viewsByQuery.containsKey(query)) {
                        // A known view for the query is not expected here.
                        engine.viewsByQuery.get(query)!!
                        throw ClassCastException()
                    }
                }
            }
        }
        return keys
    }

    fun notifyHost(){
        (value as z_2).n.R()
    }

    /**
     * Converts user input into a value message recursively, adding written paths to the
     * accumulator's field mask and sentinel transforms to its transforms. A null return means no
     * value is stored at this path.
     */
    fun parseValue(input: Any?, context: ParseContext): ValueMessage? {
        val isMap = input is Map<*, *>
        val path = context.path as DocumentFieldPath?
        val accumulator = context.accumulator as UserDataAccumulator
        if (isMap) {
            val map = input as Map<*, *>
            // An empty map still adds its path to the mask, so the empty map itself is written.
            // Example: {"a": {}} adds path a and yields an empty map value.
            if (map.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    accumulator.fieldMask.add(path)
                }
                val builder = ValueMessage.newBuilder()
                builder.setMap(MapMessage.defaultInstance())
                return builder.build()
            }
            val fields = MapMessage.newBuilder()
            for (entry in map.entries) {
                if (entry.key !is String) {
                    throw context.createError(String.format("Non-String Map key (%s) is not allowed", entry.value))
                }
                val key = entry.key as String
                val fieldValue = entry.value
                // Children of a map get the parent path plus their key; inside an array the path
                // is null, so children stay null too.
                val childPath = if (path == null) null else path.append(key)
                val childContext = ParseContext(accumulator, childPath, false)
                if (key.isEmpty()) {
                    throw childContext.createError("Document fields must not be empty")
                }
                // Only write contexts reject keys that both start and end with two underscores;
                // "__x__" is refused while "__x" is accepted.
                if (childContext.isWrite() && key.startsWith("__") && key.endsWith("__")) {
                    throw childContext.createError("Document fields cannot begin and end with \"__\"")
                }
                val parsed = parseValue(fieldValue, childContext)
                // Entries parsed to null, such as deletes and server timestamps, are left out of
                // the map.
                if (parsed != null) {
                    fields.putField(key, parsed)
                }
            }
            val builder = ValueMessage.newBuilder()
            builder.setMapFrom(fields)
            return builder.build()
        }
        // Sentinels are only allowed in writes, and never in arrays, where the path is null.
        if (input is SentinelValue) {
            if (!context.isWrite()) {
                throw context.createError(input.methodName() + "() can only be used with set() and update()")
            }
            if (path == null) {
                throw context.createError(input.methodName() + "() is not currently supported inside arrays")
            }
            if (input is DeleteSentinel) {
                val source = accumulator.source
                // Only accumulator source 2 accepts a delete, by masking the path without storing
                // a value; source 3 and every other source throw.
                if (source == 2) {
                    accumulator.fieldMask.add(path)
                    return null
                }
                if (source == 3) {
                    Assertions.hardAssert(path.segments.size > 0, "FieldValue.delete() at the top level should have already been handled.")
                    throw context.createError("FieldValue.delete() can only appear at the top level of your update data")
                }
                throw context.createError("FieldValue.delete() can only be used with update() and set() with SetOptions.merge()")
            }
            if (input !is TimestampSentinel) {
                Assertions.fail("Unknown FieldValue type: %s", if (input == null) "null" else input.javaClass.name)
                throw NullPointerException()
            }
            // A server timestamp becomes a transform at this path; returning here also keeps the
            // path out of the field mask.
            accumulator.transforms.add(FieldOperation(path, ServerTimeOperation.INSTANCE))
            return null
        }
        // Every non-map, non-sentinel value masks its own path, so a nested map contributes its
        // leaf paths rather than its own.
        if (path != null) {
            accumulator.fieldMask.add(path)
        }
        if (input is List<*>) {
            // Array elements are parsed with arrayElement set, so a list inside a list is rejected
            // unless the accumulator's source is 5.
            if (context.arrayElement && accumulator.source != 5) {
                throw context.createError("Nested arrays are not supported")
            }
            val array = ArrayMessage.newBuilder()
            for (element in input) {
                var parsed = parseValue(element, ParseContext(accumulator, null, true))
                // A null element result becomes an explicit null value, which keeps the other
                // elements at their positions.
                if (parsed == null) {
                    val builder = ValueMessage.newBuilder()
                    builder.copyOnWrite()
                    ValueMessage.setNull(builder.instance)
                    parsed = builder.build()
                }
                array.copyOnWrite()
                ArrayMessage.addValue(array.instance, parsed)
            }
            val builder = ValueMessage.newBuilder()
            builder.setArrayFrom(array)
            return builder.build()
        }
        if (input == null) {
            val builder = ValueMessage.newBuilder()
            builder.copyOnWrite()
            ValueMessage.setNull(builder.instance)
            return builder.build()
        }
        // Int is widened to the same Long integer field, and Float further down to a double.
        if (input is Int) {
            val builder = ValueMessage.newBuilder()
            val number = input.toLong()
            builder.copyOnWrite()
            ValueMessage.setInteger(builder.instance, number)
            return builder.build()
        }
        if (input is Long) {
            val builder = ValueMessage.newBuilder()
            builder.copyOnWrite()
            ValueMessage.setInteger(builder.instance, input)
            return builder.build()
        }
        if (input is Float) {
            val builder = ValueMessage.newBuilder()
            builder.setDouble(input.toDouble())
            return builder.build()
        }
        if (input is Double) {
            val builder = ValueMessage.newBuilder()
            builder.setDouble(input)
            return builder.build()
        }
        if (input is Boolean) {
            val builder = ValueMessage.newBuilder()
            builder.copyOnWrite()
            ValueMessage.setBoolean(builder.instance, input)
            return builder.build()
        }
        if (input is String) {
            val builder = ValueMessage.newBuilder()
            builder.setString(input)
            return builder.build()
        }
        // Dates go through Moment and encodeTimestamp, so they are cut to whole microseconds.
        if (input is Date) {
            return encodeTimestamp(Moment(input))
        }
        if (input is Moment) {
            return encodeTimestamp(input)
        }
        if (input is DocumentRef) {
            val database = value as DatabaseRef
            val databaseId = database.databaseId
            val projectId = database.projectId
            val firestore = input.firestore
            // A reference with no firestore skips the database comparison.
            if (firestore != null) {
                val other = firestore.databaseId
                if (!other.equals(database)) {
                    throw context.createError("Document reference is for database " + other.projectId + "/" + other.databaseId
                            + " but should be for database " + projectId + "/" + databaseId)
                }
            }
            val builder = ValueMessage.newBuilder()
            // The reference is always built from this adapter's DatabaseRef (value must be one),
            // not from the reference's own database.
            val reference = "projects/" + projectId + "/databases/" + databaseId + "/documents/" + input.key.path.canonicalString()
            builder.copyOnWrite()
            ValueMessage.setReference(reference, builder.instance)
            return builder.build()
        }
        // Any type not matched above throws; arrays get their own message that points to List.
        if (!input.javaClass.isArray) {
            throw context.createError("Unsupported type: " + input.javaClass.name)
        }
        throw context.createError("Arrays are not supported; use a List instead")
    }

    fun performNodeAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
        return false
    }

    // Retries until the merged state is stored without a concurrent change in between.
    fun updateState(newState: SyncState) {
        var holder: StateHolder
        var expected: Any?
        var update: Any?
        do {
            holder = value as StateHolder
            // The NULL marker is the default update, so a null merge result is stored as the
            // marker.
            update = Symbols.NULL
            expected = StateHolder.STATE.get(holder)
            if (expected === update) {
                expected = null
            }
            var current = expected as SyncState?
            if (current !is IdleState && current != UnsetState.INSTANCE) {
                if (current !is ActiveState) {
                    if (current !is FinalState) {
                        throw NoWhenBranchMatchedException()
                    }
                } else {
                    // Example: active at level 2 stays for a new level 1 and is replaced by a new
                    // level 3.
                    if (newState.level > current.level) {
                        current = newState
                    }
                }
            } else {
                current = newState
            }
            // The marker is restored as expected so the compare matches what the holder actually
            // stores.
            if (expected == null) {
                expected = update
            }
            if (current != null) {
                update = current
            }
        } while (!holder.compareAndSetState(expected, update))
    }

    companion object {
        /**
         * Volatile makes a write to this field visible to other threads when they read it next.
         */
        @Volatile
        @JvmField
        var instance: Adapter? = null

        /**
         * Maps each index field to a segment kind: 3 when the value mode equals 2, otherwise 1 for
         * ascending and 2 for any other order.
         */
        @JvmStatic
        fun decodeIndexSegments(index: IndexMessage): ArrayList<IndexSegment> {
            val list = ArrayList<IndexSegment>()
            for (field in index.fields()) {
                val path = DocumentFieldPath.fromServerFormat(field.fieldPath())
                val mode = field.valueMode()
                var kind = 2
                if (EnumSupport.same(mode, 2)) {
                    kind = 3
                } else if (field.order() == FieldOrder.ASCENDING) {
                    kind = 1
                }
                list.add(IndexSegment(kind, path))
            }
            return list
        }

        /**
         * Example: 10 seconds and 123456789 nanoseconds become a Timestamp of 10 seconds and
         * 123456000 nanoseconds.
         */
        @JvmStatic
        fun encodeTimestamp(moment: Moment): ValueMessage {
            // Precision is cut to whole microseconds.
            val nanos = moment.nanoseconds / 1000 * 1000
            val builder = ValueMessage.newBuilder()
            val timestamp = Timestamp.newBuilder()
            timestamp.setSeconds(moment.seconds)
            timestamp.setNanos(nanos)
            builder.copyOnWrite()
            ValueMessage.setTimestamp(builder.instance, timestamp.build())
            return builder.build()
        }
    }
}
