double second(int a, int b) {
  char *m = new char[10];
  m[0] = 1;
  int buf[4];
  buf[4] = a;
  int zero = 0;
  return 1.0 * (a / b) + buf[0] / zero;
}
