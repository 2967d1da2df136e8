/*
 * Stand-in for the outside image-loading library: the lifecycle a request manager follows. This
 * stand-in's manager lives as long as the application, so nothing is tracked on it.
 */
package com.a.a.d;

public interface h {
}
