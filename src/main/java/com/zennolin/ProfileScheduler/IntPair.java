/*
 * Mutable pair of ints whose constructor takes second before first.
 */
package com.zennolin.ProfileScheduler;

public class IntPair {
	public int first, second;

	public IntPair(int second, int first) {
		this.first = first;
		this.second = second;
	}
}
