/*
 * Stand-in for the outside image-loading library: the disk cache strategy of a request. This
 * stand-in keeps decoded frames in the memory cache only, so the strategy is carried, not used.
 */
package com.a.a.c.b;

public final class h {

    /**
     * Cache the decoded (transformed) result.
     */
    public static final h d = new h();
}
