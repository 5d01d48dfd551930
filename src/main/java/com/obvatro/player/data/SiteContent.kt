/*
 * Bundles About and Support text; omitted parts use their own defaults.
 */
package com.obvatro.player.data

data class SiteContent(
    val about: AboutContent = AboutContent(),
    val support: SupportContent = SupportContent(),
)
