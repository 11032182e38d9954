// Stand-in for Play services tasks (not served here): a Task is already complete; listeners run at once.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> { fun onComplete(task: Task<T>) }

class Task<T> internal constructor(private val value: T?, val exception: Exception? = null) {
    val isSuccessful get() = exception == null
    @Suppress("UNCHECKED_CAST")
    val result: T get() = if (exception == null) value as T else throw RuntimeException(exception)
    fun addOnCompleteListener(listener: OnCompleteListener<T>) = apply { listener.onComplete(this) }
}
