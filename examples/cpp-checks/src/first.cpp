int first(int x) {
  int y;
  int *p = 0;
  int z = *p;
  return (x == x) ? y : z;
}
