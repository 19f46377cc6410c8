package com.example;

/** Prints a greeting for each argument. */
public class Main {

	/** Starts the program. */
	public static void main(String[] args) {
		// One Greeter is reused for every argument in the loop.
		Greeter greeter = new Greeter();
		// One line per argument, in order; with no arguments nothing prints.
		for (String arg : args) {
			System.out.println(greeter.greet(arg));
		}
	}
}
