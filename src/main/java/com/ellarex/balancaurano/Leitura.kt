package com.ellarex.balancaurano

/** Leitura individual da balança, já interpretada. */
data class Leitura(
    val peso: Double,
    val unidade: String,
    val estavel: Boolean,
    val bruto: String
)
