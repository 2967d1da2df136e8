/*
 * Stand-in for the outside image-loading library: the decode format an option set may name. The
 * format is only carried with the options; this stand-in decodes frames in the platform default.
 */
package com.a.a.c;

public final class h {
}
