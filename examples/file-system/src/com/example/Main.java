package com.example;

/** Prints a greeting. */
public class Main {

	/** Starts the program. */
	public static void main(String[] args) {
		// Only the first argument is used; with none, null yields "Hello!".
		System.out.println(new Greeter().greet(args.length > 0 ? args[0] : null));
	}
}
