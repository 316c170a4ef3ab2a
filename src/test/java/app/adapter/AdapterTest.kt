/*
 * Tests Adapter, built with different constructor arguments, in four groups: parsing user maps
 * into ValueMessage for database p/d; decoding stored documents, targets and write batches;
 * key-value helpers; and task, state, menu and content roles. Encoded values are compared through
 * plain, which flattens a ValueMessage into its type case and content. It recurses into maps and
 * arrays and reduces a timestamp to a seconds and nanos pair.
 */
package app.adapter

import android.content.ClipData
import android.os.Handler
import android.os.Looper
import android.view.ContentInfo
import androidx.appcompat.view.menu.MenuBuilder
import android.view.MenuItem
import app.bridge.TaggedHolder
import app.core.Boundary
import app.core.FieldFilter
import app.core.ModelSerializer
import app.core.ParseContext
import app.core.QueryTarget
import app.core.SortOrder
import app.index.FieldOrder
import app.index.IndexFieldMessage
import app.index.IndexMessage
import app.local.Purpose
import app.local.TargetRecord
import app.menu.CascadingPopup
import app.menu.PopupInfo
import app.model.DatabaseRef
import app.model.DocumentFieldPath
import app.model.DocumentId
import app.model.IndexSegment
import app.model.ResourceLocation
import app.mutation.FieldOperation
import app.mutation.Mutation
import app.mutation.ServerTimeOperation
import app.parse.UserDataAccumulator
import app.proto.ArrayMessage
import app.proto.FieldTransformMessage
import app.proto.MapMessage
import app.proto.ValueMessage
import app.proto.WriteMessage
import app.state.ActiveState
import app.state.FinalState
import app.state.UnsetState
import app.stored.StoredDocument
import app.stored.StoredTarget
import app.stored.StoredWriteBatch
import app.values.DeleteSentinel
import app.values.DocumentRef
import app.values.TimestampSentinel
import com.google.protobuf.Timestamp
import java.time.Duration
import java.util.Date
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// A value as (type case, plain content), for comparing encoded values.
fun plain(v: ValueMessage): Pair<Int, Any?> = v.valueTypeCase() to when (val x = v.value()) {
    is MapMessage -> x.fields().mapValues { plain(it.value) }
    is ArrayMessage -> x.values().map(::plain)
    is Timestamp -> x.seconds to x.nanos
    else -> x
}

/**
 * Builds a protobuf Timestamp; nanos defaults to 0, so time(1) is exactly one second.
 */
fun time(seconds: Long, nanos: Int = 0): Timestamp = Timestamp.newBuilder().setSeconds(seconds).setNanos(nanos).build()

/**
 * Field path from its segments; path() with none is the empty path each parse context starts at.
 */
fun path(vararg s: String) = DocumentFieldPath(s.toList())

/**
 * Prefix of stored document names in database p/d; the key follows it, so ROOT/c/1 decodes to
 * segments c and 1.
 */
const val ROOT = "projects/p/databases/d/documents"

@RunWith(RobolectricTestRunner::class)
class UserDataRoleTest {
    private val db = DatabaseRef("p", "d")

    /**
     * A fresh context per call gives each case an empty field mask and transform list. With source
     * 1 a delete sentinel is rejected; with 2 it is accepted and marks the mask.
     */
    private fun context(source: Int) = ParseContext(UserDataAccumulator(source), path(), false)

    @Test
    fun toValueEncodesEveryKindAndMarksFields() {
        // The reference is in the adapter's own database, so it is accepted and encodes as type 8
        // holding ROOT/a/b.
        val ref = DocumentRef(DocumentId(ResourceLocation(listOf("a", "b"))), DocumentRef.Owner(db))
        val data = hashMapOf("n" to null, "b" to true, "i" to 7, "l" to 8L, "f" to 1.5f, "s" to "x", "t" to Date(1500),
            "m" to Moment(3, 123456789), "list" to listOf(1, "y"), "nested" to mapOf("k" to "v"), "e" to emptyMap<String, Any>(), "r" to ref)
        // The mask check expects every top-level key except nested, plus nested.k, so the empty
        // map e is marked as a field itself.
        val context = context(1)
        val fields = plain(Adapter(db, 0).toValue(data, context).value)
        // Type cases seen: 1 null, 2 boolean, 3 integer, 4 double, 5 timestamp, 6 string, 8
        // reference, 10 array, 11 map. Int 7 widens to 7L and float 1.5f to double 1.5. Date(1500)
        // gives 1 s and 500000000 ns, and Moment nanos 123456789 are cut to microseconds,
        // 123456000.
        assertEquals(11 to mapOf("n" to (1 to null), "b" to (2 to true), "i" to (3 to 7L), "l" to (3 to 8L), "f" to (4 to 1.5),
            "s" to (6 to "x"), "t" to (5 to (1L to 500000000)), "m" to (5 to (3L to 123456000)),
            "list" to (10 to listOf(3 to 1L, 6 to "y")), "nested" to (11 to mapOf("k" to (6 to "v"))), "e" to (11 to emptyMap<String, Any>()),
            "r" to (8 to "$ROOT/a/b")), fields)
        // A non-empty map marks only its fields.
        assertEquals((data.keys - "nested").map { path(it) }.toSet() + path("nested", "k"), context.accumulator.fieldMask)
    }

    @Test
    fun sentinelsMarkTheMaskOrAddTransforms() {
        // Source 2 lets the delete sentinel through; with source 1 it fails, as in the next test.
        val context = context(2)
        val value = Adapter(db, 0).parseValue(mapOf("x" to DeleteSentinel(), "ts" to TimestampSentinel()), context)!!
        // Neither sentinel leaves an entry in the parsed map, which is therefore empty.
        assertEquals(11 to emptyMap<String, Any>(), plain(value))
        // The delete sentinel only adds its path to the field mask.
        assertEquals(setOf(path("x")), context.accumulator.fieldMask)
        // The timestamp sentinel adds no mask entry but a server-time transform at its path.
        assertEquals(listOf(FieldOperation(path("ts"), ServerTimeOperation.INSTANCE)), context.accumulator.transforms)
    }

    @Test
    fun rejectsArraysAndUnsupportedValues() {
        val adapter = Adapter(db, 0)
        // Database q/e differs from the adapter's p/d; the expected message names both.
        val other = DocumentRef(DocumentId(ResourceLocation(listOf("a", "b"))), DocumentRef.Owner(DatabaseRef("q", "e")))
        // Each message names the field it was found in, except the nested-list one.
        val cases = listOf(
            mapOf("a" to arrayOf(1)) to "Invalid data. Arrays are not supported; use a List instead (found in field a)",
            mapOf("o" to Any()) to "Invalid data. Unsupported type: java.lang.Object (found in field o)",
            mapOf("l" to listOf(listOf(1))) to "Invalid data. Nested arrays are not supported",
            mapOf("x" to DeleteSentinel()) to "Invalid data. FieldValue.delete() can only be used with update() and set() with SetOptions.merge() (found in field x)",
            mapOf("__k__" to 1) to "Invalid data. Document fields cannot begin and end with \"__\" (found in field __k__)",
            mapOf("r" to other) to "Invalid data. Document reference is for database q/e but should be for database p/d (found in field r)")
        // Each case gets its own source-1 context, so the delete sentinel is rejected and no state
        // carries between cases.
        for ((input, message) in cases) {
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { adapter.parseValue(input, context(1)) }.message)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class StoredDataRoleTest {
    /**
     * An adapter over a ModelSerializer decodes stored protos into model records.
     */
    private val adapter = Adapter(ModelSerializer(), 0)
    private val value = ValueMessage.newBuilder().also { it.setString("v") }.build()

    @Test
    fun decodeDocumentForEachKind() {
        // Name ROOT/c/1, time 5 s 6 ns and one field; the three documents below differ only in
        // type case and flag.
        val doc = StoredDocument.Doc("$ROOT/c/1", time(5, 6), mapOf("x" to value))
        // Expected: found has type 2, state 2 and field x. Missing has type 3, state 0 and takes
        // version Moment(5, 6) from the stored time. Unknown has type 4, state 2 and empty data.
        val found = adapter.decodeDocument(StoredDocument(StoredDocument.TypeCase.DOCUMENT, doc, true))
        val missing = adapter.decodeDocument(StoredDocument(StoredDocument.TypeCase.NO_DOCUMENT, doc, false))
        val unknown = adapter.decodeDocument(StoredDocument(StoredDocument.TypeCase.UNKNOWN_DOCUMENT, doc, false))
        assertEquals(listOf("c", "1"), found.key.path.segments)
        assertEquals(listOf(2, 2, 11 to mapOf("x" to (6 to "v"))), listOf(found.documentType, found.documentState, plain(found.data.value)))
        assertEquals(listOf(3, 0, Moment(5, 6)), listOf(missing.documentType, missing.documentState, missing.version))
        assertEquals(listOf(4, 2, 11 to emptyMap<String, Any>()), listOf(unknown.documentType, unknown.documentState, plain(unknown.data.value)))
        // A stored document with no type set is not decoded but fails with AssertionError.
        assertThrows(AssertionError::class.java) {
            adapter.decodeDocument(StoredDocument(StoredDocument.TypeCase.DOCUMENTTYPE_NOT_SET, doc, false))
        }
    }

    @Test
    fun decodeTargetForQueryAndDocuments() {
        val eq = StoredTarget.Filter("a", "==", value, null)
        // The dotted name b.c splits into the path b, c.
        val gt = StoredTarget.Filter("b.c", ">", value, null)
        val start = StoredTarget.Cursor(listOf(value), true)
        // Collection c, an AND of both filters, two orders, limit 10, and the same cursor with
        // flag true as both start and end.
        val query = StoredTarget.Structured(listOf(StoredTarget.Selector("c", false)), StoredTarget.Filter(null, "AND", null, listOf(eq, gt)),
            listOf(StoredTarget.Order("a", FieldOrder.ASCENDING), StoredTarget.Order("b.c", FieldOrder.DESCENDING)), 10, start, start)
        val token = ByteArray(1)
        // Target id 3, times 1 s and 2 s, a resume token and sequence number 9.
        val stored = StoredTarget(3, time(1), time(2), token, 9L, StoredTarget.Query(ROOT, query), null)
        // The AND is flattened into its two filters, and ASCENDING becomes 1 and DESCENDING 2. The
        // start bound keeps flag true, but the end bound, from the same cursor, gets false.
        val target = QueryTarget(ResourceLocation(listOf("c")), null, listOf(FieldFilter(path("a"), "==", value), FieldFilter(path("b", "c"), ">", value)),
            listOf(SortOrder(1, path("a")), SortOrder(2, path("b", "c"))), 10L, Boundary(listOf(value), true), Boundary(listOf(value), false))
        assertEquals(TargetRecord(target, 3, 9L, Purpose.LISTEN, Moment(1, 0), Moment(2, 0), token, null), adapter.decodeTarget(stored))

        // A documents target for ROOT/c/1 decodes to path c/1 with no filters or orders, limit -1
        // and no bounds.
        val documents = StoredTarget(4, time(1), time(1), null, 1L, null, StoredTarget.Documents(listOf("$ROOT/c/1")))
        assertEquals(QueryTarget(ResourceLocation(listOf("c", "1")), null, listOf<Any>(), listOf<Any>(), -1L, null, null), adapter.decodeTarget(documents).target)
    }

    @Test
    fun decodeWriteBatchFoldsTransformsIntoThePrecedingWrite() {
        val setA = WriteMessage("$ROOT/a/A", mapOf("x" to value), null)
        // Batch 4: base write c/C, then a set of a/A, a transform-only write of a/A with field t,
        // and a set of b/B.
        val batch = StoredWriteBatch(4, time(10, 20), listOf(WriteMessage("$ROOT/c/C", mapOf(), null)),
            listOf(setA, WriteMessage("$ROOT/a/A", null, listOf(FieldTransformMessage("t"))), WriteMessage("$ROOT/b/B", mapOf(), null)))
        val record = adapter.decodeWriteBatch(batch)
        assertEquals(4 to Moment(10, 20), record.batchId to record.localWriteTime)
        assertEquals(listOf("c/C"), record.baseMutations.map { (it as Mutation).key.path.canonicalString() })
        // The transform write merges into the a/A set before it, leaving two mutations. t becomes
        // a server-time operation at path t, and b/B has none.
        assertEquals(listOf("a/A" to listOf(FieldOperation(path("t"), ServerTimeOperation.INSTANCE)), "b/B" to listOf()),
            record.mutations.map { (it as Mutation).key.path.canonicalString() to it.transforms })
        // The stored set message itself keeps no transforms.
        assertEquals(listOf<Any>(), setA.updateTransforms())
    }
}

@RunWith(RobolectricTestRunner::class)
class KeyValueRoleTest {
    @Test
    fun encodeTimestampCutsToMicroseconds() {
        // Nanos 123456789 lose their last three digits, keeping microsecond precision.
        assertEquals(5 to (5L to 123456000), plain(Adapter.encodeTimestamp(Moment(5, 123456789))))
    }

    @Test
    fun decodeIndexSegmentsGivesKinds() {
        // ASCENDING gives kind 1 and DESCENDING 2; an array-config field gives 3 even though its
        // order is unspecified.
        val index = IndexMessage(listOf(IndexFieldMessage("a", FieldOrder.ASCENDING, IndexFieldMessage.ValueMode.ORDER),
            IndexFieldMessage("b.c", FieldOrder.DESCENDING, IndexFieldMessage.ValueMode.ORDER),
            IndexFieldMessage("d", FieldOrder.ORDER_UNSPECIFIED, IndexFieldMessage.ValueMode.ARRAY_CONFIG)))
        assertEquals(listOf(IndexSegment(1, path("a")), IndexSegment(2, path("b", "c")), IndexSegment(3, path("d"))), Adapter.decodeIndexSegments(index))
    }

    @Test
    fun toStringPrintsPairsAndDropsAnOddLast() {
        // The list is read as key, value pairs, each printed as "key: value" and a newline; the
        // unpaired c is dropped.
        assertEquals("a: 1\nb: 2\n", Adapter(TaggedHolder(arrayListOf("a", "1", "b", "2", "c"), 0)).toString())
    }
}

@RunWith(RobolectricTestRunner::class)
class TaskStateMenuContentRoleTest {
    @Test
    fun anyTaskOutcomeOpensTheLatch() {
        val outcomes = listOf<(Adapter) -> Unit>({ it.onSuccess(1) }, { it.onFailure(Exception()) }, { it.onCanceled() })
        for (outcome in outcomes) {
            val adapter = Adapter(25)
            outcome(adapter)
            // One call of success, failure or cancel, each on a fresh adapter, leaves the latch
            // count at 0.
            assertEquals(0L, (adapter.value as CountDownLatch).count)
        }
    }

    @Test
    fun updateStateKeepsTheFurthestActiveStateAndStopsAtFinal() {
        val adapter = Adapter(15)
        // A new adapter starts at UnsetState.
        assertSame(UnsetState.INSTANCE, adapter.currentState())
        val one = ActiveState(1)
        val final = FinalState(5)
        // ActiveState(1) is kept, and ActiveState(0) does not replace it. FinalState(5) does
        // replace it, and ActiveState(9) after the final state is ignored.
        for ((update, expected) in listOf(one to one, ActiveState(0) to one, final to final, ActiveState(9) to final)) {
            adapter.updateState(update)
            assertSame(expected, adapter.currentState())
        }
    }

    @Test
    fun hoverEnteredPostsAndHoverExitedCancels() {
        val context = RuntimeEnvironment.getApplication()
        val menu = MenuBuilder(context)
        val selected = ArrayList<MenuItem>()
        // The callback records each item the menu selects.
        menu.setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(m: MenuBuilder, item: MenuItem) = selected.add(item)
            override fun onMenuModeChange(m: MenuBuilder) {}
        })
        val item = menu.addSubMenu("s").item
        // The popup list holds menu first and an empty menu second; the handler runs on the main
        // looper driven below.
        val adapter = Adapter(CascadingPopup(Handler(Looper.getMainLooper()), arrayListOf(PopupInfo(menu), PopupInfo(MenuBuilder(context)))), 0)
        val looper = shadowOf(Looper.getMainLooper())
        // Hovering posts a delayed selection: nothing is selected after 199 ms, and the item is
        // selected after 200 ms.
        adapter.hoverEntered(menu, item)
        looper.idleFor(Duration.ofMillis(199))
        assertEquals(0, selected.size)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(listOf(item), selected)
        adapter.hoverEntered(menu, item)
        // Exit cancels the pending selection, and a hover on a menu that no PopupInfo holds
        // selects nothing either, so after 300 ms the count stays 1.
        adapter.hoverExited(menu, item)
        adapter.hoverEntered(MenuBuilder(context), item)
        looper.idleFor(Duration.ofMillis(300))
        assertEquals(1, selected.size)
    }

    @Test
    fun contentInfoRoleReadsTheWrappedInfo() {
        val clip = ClipData.newPlainText("l", "t")
        val info = ContentInfo.Builder(clip, ContentInfo.SOURCE_CLIPBOARD).setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT).build()
        // An adapter over the platform ContentInfo reads clip, source and flags back from it and
        // prints it wrapped in ContentInfoCompat{...}.
        val adapter = Adapter(info)
        assertSame(clip, adapter.clip())
        assertSame(info, adapter.wrapped())
        assertEquals(ContentInfo.SOURCE_CLIPBOARD to ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, adapter.source() to adapter.flags())
        assertEquals("ContentInfoCompat{$info}", adapter.toString())
    }
}
