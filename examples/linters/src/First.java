/**
 * Compares the argument with itself, so every int yields true.
 */
class First {
  boolean same(int x) {
    return x == x;
  }
}
