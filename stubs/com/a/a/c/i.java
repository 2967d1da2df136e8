/*
 * Stand-in for the outside image-loading library: the key of an extra decode option, kept with
 * its value in the request options.
 */
package com.a.a.c;

public final class i<T> {
}
