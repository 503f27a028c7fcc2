package com.dalbenix.jinnianenglish

/** A horizontal slice of the content, given by its top and height. */
data class PageSlice(val top: Int, val height: Int) {
    /**
     * Exclusive end: a slice with top 100 and height 50 has bottom 150, the first row past the
     * slice.
     */
    val bottom: Int get() = top + height
}
