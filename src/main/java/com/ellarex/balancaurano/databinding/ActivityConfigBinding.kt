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
            val r = inflater.inflate(R.layout.activity_config, null, false) as LinearLayout
            return ActivityConfigBinding(
                r, r.findViewById<View>(R.id.tvStatus) as TextView, r.findViewById<View>(R.id.tvPeso) as TextView, r.findViewById<View>(R.id.tvEstavel) as TextView,
                r.findViewById<View>(R.id.btnScan) as Button, r.findViewById<View>(R.id.tvProgresso) as TextView, r.findViewById<View>(R.id.tvConfig) as TextView,
                r.findViewById<View>(R.id.btnConectar) as Button, r.findViewById<View>(R.id.btnEsquecer) as Button, r.findViewById<View>(R.id.etUrl) as EditText,
                r.findViewById<View>(R.id.btnSalvarUrl) as Button, r.findViewById<View>(R.id.btnAbrirLink) as Button,
                r.findViewById<View>(R.id.spModoImpressora) as Spinner, r.findViewById<View>(R.id.tvImpressora) as TextView,
                r.findViewById<View>(R.id.btnTestarImpressao) as Button, r.findViewById<View>(R.id.btnAbrirGaveta) as Button,
                r.findViewById<View>(R.id.cbQuiosque) as CheckBox, r.findViewById<View>(R.id.btnLimpar) as Button, r.findViewById<View>(R.id.scrollLog) as ScrollView,
                r.findViewById<View>(R.id.tvLog) as TextView
            )
        }
    }
}
