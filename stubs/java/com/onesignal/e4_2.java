package com.onesignal;

/**
 * Stand-in for the OneSignal 4.x internal response type that app.callbacks.ResponseHandler names:
 * OneSignal keeps it under an obfuscated name that cannot be told from the code. No member is
 * called.
 */
public class e4_2 {
}
