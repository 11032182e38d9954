/*
 * The languages the SDK knows; English is the only one.
 */
package com.ralledor.core.globals

enum class Language { ENGLISH }
