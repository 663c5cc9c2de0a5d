/*
 * Receives buffering notices as a what code and two arguments, returning a boolean.
 */
package com.media.tool.interfaces;

public interface OnBufferListener {
	boolean onBuffeing(final int what, final int arg1, final int arg2);
}
