/**
 * Class whose count method always returns the constant 2.
 */
class Second {
  int count() {
    int unused = 1;
    return 2;
  }
}
