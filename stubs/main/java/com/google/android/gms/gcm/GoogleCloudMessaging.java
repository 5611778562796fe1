/*
 * Stand-in for Google Cloud Messaging in Google Play services: only the scope name InstanceID
 * tokens are asked for.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
