package de.telvedex.ocrlibrary.util

import kotlin.math.max
import kotlin.math.min

/**
 * Similarity of two strings from 0 to 1, ignoring case: 1 - edit distance / length of the longer
 * one. Equal strings, two empty ones included, give 1.
 */
fun similarity(first: String, second: String): Double {
    val longer = max(first.length, second.length)
    if (longer == 0) return 1.0
    // For "Berlin" and "berlln", the distance is 1 and the longer length is 6, so the similarity
    // is 5/6, about 0.83.
    return (longer - editDistance(first.lowercase(), second.lowercase())).toDouble() / longer
}

/**
 * Levenshtein distance: the fewest insertions, deletions and substitutions that turn [first] into
 * [second].
 */
private fun editDistance(first: String, second: String): Int {
    // Only two rows of the table are kept. The first row is the cost of inserting j characters.
    var previous = IntArray(second.length + 1) { it }
    for (i in 1..first.length) {
        val current = IntArray(second.length + 1)
        current[0] = i
        for (j in 1..second.length) {
            val cost = if (first[i - 1] == second[j - 1]) 0 else 1
            current[j] = min(min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost)
        }
        previous = current
    }
    return previous[second.length]
}
