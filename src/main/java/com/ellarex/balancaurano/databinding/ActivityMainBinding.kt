/*
 * Builds a typed holder for the home screen. inflate loads activity_main once and finds its
 * status, weight, count and two button views by id.
 */
package com.ellarex.balancaurano.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ellarex.balancaurano.R

/** Ligação das views de `activity_main` (tela inicial). */
class ActivityMainBinding private constructor(
    val root: LinearLayout,
    val tvStatus: TextView,
    val tvPeso: TextView,
    val tvContagem: TextView,
    val btnConectar: Button,
    val btnConfig: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // The root is inflated detached, and the layout's top element must be a LinearLayout.
            val root = inflater.inflate(R.layout.activity_main, null, false) as LinearLayout
            // Arguments follow the constructor order; a missing id throws on the cast.
            return ActivityMainBinding(
                root, root.findViewById<View>(R.id.tvStatus) as TextView, root.findViewById<View>(R.id.tvPeso) as TextView,
                root.findViewById<View>(R.id.tvContagem) as TextView, root.findViewById<View>(R.id.btnConectar) as Button,
                root.findViewById<View>(R.id.btnConfig) as Button
            )
        }
    }
}
