package com.ralledor.sdk.common.ui.base

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * An SDK screen that can cover itself with a spinner while it waits.
 */
open class BaseActivity : Activity() {
    private var overlay: ProgressBar? = null

    fun isShowLoadingOverlay(show: Boolean) {
        val root = findViewById<ViewGroup>(android.R.id.content)
        overlay?.let { root.removeView(it) }
        overlay = if (show) ProgressBar(this).also { root.addView(it, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER)) } else null
    }
}
