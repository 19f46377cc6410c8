package com.example;

/** Greets people. */
public class Greeter {

	/** Returns the greeting for the name. */
	public String greet(String name) {
		// A null or empty name gets the bare greeting rather than "Hello, !".
		if (name == null || name.isEmpty()) {
			return "Hello!";
		}
		// For example, the name "Ada" gives "Hello, Ada!".
		return "Hello, " + name + "!";
	}
}
