/*
 * Empty interface with no methods; implementing it adds no behavior.
 */
package com.zennolin.ProfileScheduler;

public abstract interface ProfileMarker {
}
