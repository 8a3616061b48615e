/*
 * Runs suspend tasks one after another through an unlimited channel that a single coroutine drains
 * on the given dispatcher.
 */
package com.quadarix.mapbox.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Runs the tasks added to it one at a time, in the order they were added, on the dispatcher; a
 * task starts only when the one before it has finished.
 */
internal class DispatchQueue(dispatcher: CoroutineDispatcher) {

    /**
     * Unlimited, so trySend never fails for lack of room and add never suspends.
     */
    private val tasks = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    init {
        // Nothing in this class cancels the scope. A task that throws ends the loop, and tasks
        // after it do not run.
        CoroutineScope(dispatcher).launch {
            for (task in tasks) {
                task()
            }
        }
    }

    fun add(task: suspend () -> Unit) {
        tasks.trySend(task)
    }
}
