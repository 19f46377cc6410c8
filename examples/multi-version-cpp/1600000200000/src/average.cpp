// The average of counted values.

int average(int total) {
	int count = 0;
	return total / count;
}
