package app.parse

// Collects what parsing user data finds: the fields written and the field transforms. Source:
// 1 set, 2 merge set, 3 update, 4 query argument, 5 array argument.
class UserDataAccumulator(@JvmField val source: Int) {
    @JvmField val fieldMask = HashSet<Any?>()
    @JvmField val transforms = ArrayList<Any?>()
}
