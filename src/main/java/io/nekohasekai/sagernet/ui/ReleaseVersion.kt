/*
 * A release version: up to four dot-separated numbers with an optional "v" before them, then an
 * optional "-preview" part. Versions compare by their numbers (missing ones count as 0); with equal
 * numbers a release ranks above any preview, and previews compare by their runs of digits
 * (numerically, below words) and of letters.
 */
package io.nekohasekai.sagernet.ui

class ReleaseVersion private constructor(private val numbers: List<Int>, val preview: String) : Comparable<ReleaseVersion> {
    private val previewParts = Regex("\\d+|[A-Za-z]+").findAll(preview).map { it.value }.toList()

    override fun compareTo(other: ReleaseVersion): Int {
        for (i in 0 until maxOf(numbers.size, other.numbers.size)) {
            val c = numbers.getOrElse(i) { 0 }.compareTo(other.numbers.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        if (preview.isEmpty() || other.preview.isEmpty()) return preview.isEmpty().compareTo(other.preview.isEmpty())
        for ((a, b) in previewParts.zip(other.previewParts)) {
            val x = a.toIntOrNull()
            val y = b.toIntOrNull()
            val c = when {
                x != null && y != null -> x.compareTo(y)
                x != null -> -1
                y != null -> 1
                else -> a.compareTo(b, ignoreCase = true)
            }
            if (c != 0) return c
        }
        return previewParts.size.compareTo(other.previewParts.size)
    }

    companion object {
        private val pattern = Regex("v?(\\d{1,9}(?:\\.\\d{1,9}){0,3})(?:-([0-9A-Za-z][0-9A-Za-z.-]*))?")

        /** Null when the tag is not a version. */
        fun parse(tag: String): ReleaseVersion? = pattern.matchEntire(tag)?.let { match ->
            ReleaseVersion(match.groupValues[1].split('.').map { it.toInt() }, match.groupValues[2])
        }

        /** The running version name, whose "+build" part, if any, is left out. */
        fun parseCurrent(version: String): ReleaseVersion? = parse(version.substringBefore('+'))
    }
}
