package com.google.android.gms.gcm;

/**
 * Stand-in for Google Cloud Messaging (play-services-gcm, which no registry here serves). The app
 * only declares a field of this type.
 */
public class GoogleCloudMessaging {
}
