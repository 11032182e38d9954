/*
 * Holds a value or a failure that settles once: resolve or reject stores it under the object's
 * lock, then runs the callbacks queued while pending, in the order they were added. then,
 * otherwise and eventually all register through whenSettled, which queues while pending and runs
 * at once afterwards. then returns a new chained Promise, while otherwise and eventually return
 * this one.
 */
package com.ralledor.core.utils

enum class PromiseState { PENDING, FULFILLED, REJECTED }

/**
 * A value that arrives later. Callbacks added after it settled run at once; it settles once.
 */
interface PromiseInterface<T> {
    val state: PromiseState

    /**
     * Maps the value; a rejection, or a throw from the mapping, rejects the returned promise.
     */
    fun <R> then(onFulfilled: (T) -> R): PromiseInterface<R>
    fun otherwise(onRejected: (Throwable) -> Unit): PromiseInterface<T>
    fun eventually(onSettled: () -> Unit): PromiseInterface<T>
}

class Promise<T> : PromiseInterface<T> {
    @Volatile
    override var state = PromiseState.PENDING
        private set
    private var value: T? = null
    private var reason: Throwable? = null
    private val callbacks = mutableListOf<() -> Unit>()

    fun resolve(value: T) = settle(PromiseState.FULFILLED) { this.value = value }

    fun reject(reason: Throwable) = settle(PromiseState.REJECTED) { this.reason = reason }

    private fun settle(to: PromiseState, store: () -> Unit) {
        val pending = synchronized(this) {
            // Only the first resolve or reject counts, and later calls return here. The queue is
            // copied and emptied under the lock but run after the lock is released.
            if (state != PromiseState.PENDING) return
            store()
            state = to
            callbacks.toList().also { callbacks.clear() }
        }
        pending.forEach { it() }
    }

    private fun whenSettled(callback: () -> Unit) {
        val settled = synchronized(this) {
            // Queuing and the state check share the lock with settle, so a callback is either in
            // the copied queue or run directly, and is never lost.
            if (state == PromiseState.PENDING) callbacks.add(callback)
            state != PromiseState.PENDING
        }
        if (settled) callback()
    }

    @Suppress("UNCHECKED_CAST")
    override fun <R> then(onFulfilled: (T) -> R): PromiseInterface<R> {
        val next = Promise<R>()
        whenSettled {
            if (state == PromiseState.FULFILLED) {
                try {
                    next.resolve(onFulfilled(value as T))
                } catch (e: Throwable) {
                    next.reject(e)
                }
            } else {
                // reason is always stored before state turns REJECTED, so the !! holds, and the
                // same reason passes down the chain.
                next.reject(reason!!)
            }
        }
        return next
    }

    override fun otherwise(onRejected: (Throwable) -> Unit): PromiseInterface<T> {
        whenSettled { if (state == PromiseState.REJECTED) onRejected(reason!!) }
        return this
    }

    override fun eventually(onSettled: () -> Unit): PromiseInterface<T> {
        whenSettled(onSettled)
        return this
    }

    companion object {
        fun <T> resolvedPromise(value: T) = Promise<T>().apply { resolve(value) }
        fun <T> rejectedPromise(reason: Throwable) = Promise<T>().apply { reject(reason) }
    }
}
