/*
 * Builds a holder for the web screen: the inflated FrameLayout root and its WebView, found by id
 * once in inflate.
 */
package com.ellarex.balancaurano.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.ellarex.balancaurano.R

/** Ligação das views de `activity_web` (sistema web). */
class ActivityWebBinding private constructor(
    val root: FrameLayout,
    val webview: WebView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityWebBinding {
            val root = inflater.inflate(R.layout.activity_web, null, false) as FrameLayout
            // The casts throw if the root is not a FrameLayout or the webview id is missing.
            return ActivityWebBinding(root, root.findViewById<View>(R.id.webview) as WebView)
        }
    }
}
