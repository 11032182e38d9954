/*
 * Gives wall-clock time in whole seconds, dropping the milliseconds.
 */
package com.ralledor.core

object Clock {
    /**
     * Epoch seconds.
     */
    fun now(): Long = System.currentTimeMillis() / 1000
}
