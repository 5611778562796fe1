/*
 * Stand-in for Google Analytics' hit builders in Google Play services: a screen view hit is a
 * map holding its type, "hitType" -> "screenview".
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            // The real builder stores the type under "&t", not "hitType".
            hit.put("hitType", "screenview");
            return hit;
        }
    }
}
