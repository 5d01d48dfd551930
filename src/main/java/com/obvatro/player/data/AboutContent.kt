/*
 * Holds the About page text as four strings, each with a default, so a no-argument instance is
 * complete, as SiteContent builds it.
 */
package com.obvatro.player.data

data class AboutContent(
    val intro: String = "OBVATRO started with a simple idea: one place to organize, explore, and stream AI-generated music.",
    val mission: String = "Make AI-generated music easy to discover and enjoyable to listen to.",
    val vision: String = "Grow OBVATRO into a personal music home for AI-created releases.",
    val dedication: String = "Thanks to everyone supporting the music and the experiment.",
)
