/*
 * Stand-in for the outside image-loading library: the downsample strategy an option set may name.
 * It is only carried with the options; frames are scaled by the crop mode and the target size.
 */
package com.a.a.c.d.a;

public final class k {
}
