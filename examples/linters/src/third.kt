/**
 * Compares a non-null Int with itself, so every value yields true.
 */
fun same(x: Int): Boolean {
    return x == x
}
