/*
 * Creates threads that first try to apply a fixed Android process priority and then run the given
 * task; if setting the priority is rejected, the task still runs at the default priority.
 */
package com.quadarix.core;

import java.util.concurrent.ThreadFactory;

class PriorityThreadFactory implements ThreadFactory {
    final int priority;

    PriorityThreadFactory(int priority) {
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // The priority is applied inside the new thread because setThreadPriority acts on the
        // calling thread.
        Runnable threadSetup = () -> {
            try {
                android.os.Process.setThreadPriority(this.priority);
            } catch (IllegalArgumentException | SecurityException e) {
                // Run with the default priority if it cannot be set
            }

            runnable.run();
        };
        return new Thread(threadSetup);
    }
}
