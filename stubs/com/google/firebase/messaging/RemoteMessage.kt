// Stand-in for Firebase Cloud Messaging's RemoteMessage (see FirebaseMessagingService here): a push's
// data fields.
package com.google.firebase.messaging

/**
 * Only data here; the real class also has sender and notification.
 */
class RemoteMessage(val data: Map<String, String>)
