package com.ralledor.core

/**
 * The app's moves between background and foreground, for the game to follow.
 */
class BackgroundEvents {
    var onEnterBackground: () -> Unit = {}
    var onEnterForeground: () -> Unit = {}
}
