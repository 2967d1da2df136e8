package com.pelnemex.apowerrec.model;

/**
 * Mutable holder so a count can be changed from inside anonymous classes or lambdas.
 */
public class Counter {
	public int count = 0;
}
