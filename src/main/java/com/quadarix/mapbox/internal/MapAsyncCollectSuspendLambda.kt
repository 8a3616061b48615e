package com.quadarix.mapbox.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Runs the transform on every item concurrently and collects the non-null results in list order.
internal suspend fun <A, B> CoroutineScope.mapAsyncCollect(
    list: Iterable<A>,
    transform: suspend (A) -> B?,
): List<B> = list.map { async { transform(it) } }.fold(ArrayList<B>()) { destination, result ->
    result.await()?.let { destination.add(it) }
    // Awaiting in list order keeps input order whatever order transforms finish in; null results
    // are dropped.
    destination
}
