package com.pelnemex.apowerrec.model;

/**
 * Posted on EventBus; count says which action is asked for (LogicManager handles them).
 */
public class Counter {
	public int count = 0;
}
