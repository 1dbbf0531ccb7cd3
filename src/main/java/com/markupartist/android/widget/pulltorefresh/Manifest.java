/*
 * Declares an empty final class; it defines no constants or members.
 */
package com.markupartist.android.widget.pulltorefresh;

public final class Manifest {
}
