/*
 * Stand-in for Firebase Cloud Messaging's client: subscribing records the topic and answers with a
 * completed Task.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirebaseMessaging {
    public static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public final Set<String> topics = new CopyOnWriteArraySet<>();

    /** The instance. */
    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Subscribes to a topic. */
    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        // Completes at once; real subscribing contacts servers.
        return Tasks.forResult(null);
    }
}
