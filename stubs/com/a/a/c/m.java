/*
 * Stand-in for the outside image-loading library: a transformation applied to a loaded resource,
 * kept per resource class in the request options.
 */
package com.a.a.c;

public interface m<T> {
}
