/*
 * Builds a typed holder for the settings screen. inflate loads activity_config once and finds each
 * listed view by id, so callers use fields instead of repeated findViewById calls. The constructor
 * is private, so inflate is the only way to get an instance.
 */
package com.ellarex.balancaurano.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.ellarex.balancaurano.R

/** Ligação das views de `activity_config` (configurações). */
class ActivityConfigBinding private constructor(
    val root: LinearLayout,
    val tvStatus: TextView,
    val tvPeso: TextView,
    val tvEstavel: TextView,
    val btnScan: Button,
    val tvProgresso: TextView,
    val tvConfig: TextView,
    val btnConectar: Button,
    val btnEsquecer: Button,
    val etUrl: EditText,
    val btnSalvarUrl: Button,
    val btnAbrirLink: Button,
    val spModoImpressora: Spinner,
    val tvImpressora: TextView,
    val btnTestarImpressao: Button,
    val btnAbrirGaveta: Button,
    val cbQuiosque: CheckBox,
    val btnLimpar: Button,
    val scrollLog: ScrollView,
    val tvLog: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityConfigBinding {
            // A null parent with attachToRoot false returns a detached root, which the caller
            // attaches, for example with setContentView. The cast fails unless the layout's top
            // element is a LinearLayout.
            val root = inflater.inflate(R.layout.activity_config, null, false) as LinearLayout
            // Arguments are positional and must follow the constructor order. A missing id makes
            // findViewById return null, and the non-null cast then throws while inflating.
            return ActivityConfigBinding(
                root, root.findViewById<View>(R.id.tvStatus) as TextView, root.findViewById<View>(R.id.tvPeso) as TextView, root.findViewById<View>(R.id.tvEstavel) as TextView,
                root.findViewById<View>(R.id.btnScan) as Button, root.findViewById<View>(R.id.tvProgresso) as TextView, root.findViewById<View>(R.id.tvConfig) as TextView,
                root.findViewById<View>(R.id.btnConectar) as Button, root.findViewById<View>(R.id.btnEsquecer) as Button, root.findViewById<View>(R.id.etUrl) as EditText,
                root.findViewById<View>(R.id.btnSalvarUrl) as Button, root.findViewById<View>(R.id.btnAbrirLink) as Button,
                root.findViewById<View>(R.id.spModoImpressora) as Spinner, root.findViewById<View>(R.id.tvImpressora) as TextView,
                root.findViewById<View>(R.id.btnTestarImpressao) as Button, root.findViewById<View>(R.id.btnAbrirGaveta) as Button,
                root.findViewById<View>(R.id.cbQuiosque) as CheckBox, root.findViewById<View>(R.id.btnLimpar) as Button, root.findViewById<View>(R.id.scrollLog) as ScrollView,
                root.findViewById<View>(R.id.tvLog) as TextView
            )
        }
    }
}
