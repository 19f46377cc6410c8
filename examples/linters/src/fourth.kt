/**
 * Top-level function that returns the constant count 2 on every call.
 */
fun count(): Int {
    val unused = 1
    return 2
}
