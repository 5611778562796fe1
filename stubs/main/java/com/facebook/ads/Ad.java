/*
 * Stand-in for the Facebook Audience Network SDK's ad type: what its listeners are told about.
 */
package com.facebook.ads;

public interface Ad {
}
