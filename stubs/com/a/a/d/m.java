/*
 * Stand-in for the outside image-loading library: the node of a request manager in the manager
 * tree. This stand-in has a single application-wide manager, so the tree has no other nodes.
 */
package com.a.a.d;

public interface m {
}
