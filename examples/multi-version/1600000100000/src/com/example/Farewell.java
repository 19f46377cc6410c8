package com.example;

/** Says goodbye. */
public class Farewell {

	/** Returns the farewell for the name. */
	public String farewell(String name) {
		// For example, the name "Ada" gives "Goodbye, Ada!".
		return "Goodbye, " + name + "!";
	}
}
