/*
 * Stand-in for the outside image-loading library: the priority an option set may name. Requests
 * of this stand-in run in the order they are made, so the priority is carried, not used.
 */
package com.a.a;

public final class i_2 {
}
