// Copies of numbers.

int copyFirst(int length) {
	int *copy = new int[length];
	copy[0] = length;
	int first = copy[0];
	delete[] copy;
	return first;
}
