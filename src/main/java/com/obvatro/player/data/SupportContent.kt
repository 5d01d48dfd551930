/*
 * Holds Support page text and payment details; the bank, account and QR fields default to empty,
 * while showQr defaults to true.
 */
package com.obvatro.player.data

data class SupportContent(
    val title: String = "Support the Developer",
    val message: String = "Help support OBVATRO development.",
    val bank: String = "",
    val accountName: String = "",
    val accountNumber: String = "",
    val qrUrl: String = "",
    val showQr: Boolean = true,
)
