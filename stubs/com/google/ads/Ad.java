/*
 * Stand-in for the legacy AdMob SDK's Ad: an ad service, not rebuilt. The type an AdListener
 * callback names its ad by.
 */
package com.google.ads;

public interface Ad {
}
