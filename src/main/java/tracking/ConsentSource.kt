package tracking

/** Where a consent value came from, with its one-character code in the consent string. */
enum class ConsentSource(@JvmField val code: Char) {
    UNSET('-'),
    API('1'),
    INITIALIZATION('2'),
    MANIFEST('3'),
    TCF('4')
}
