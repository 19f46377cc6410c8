// The squares of the numbers below ten.

int firstSquare() {
	return 0;
}

int lastSquare() {
	int squares[10];
	for (int i = 0; i < 10; i++) {
		squares[i] = i * i;
	}
	return squares[10];
}
