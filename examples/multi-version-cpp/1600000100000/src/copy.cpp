// Copies of numbers.

int copyFirst(int length) {
	int *copy = new int[length];
	copy[0] = length;
	return copy[0];
}
