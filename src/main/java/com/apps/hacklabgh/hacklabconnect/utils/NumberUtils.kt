package com.apps.hacklabgh.hacklabconnect.utils

object NumberUtils {
    private val suffixes = java.util.TreeMap<Long, String>()

    init {
        suffixes[1_000L] = "k"
        suffixes[1_000_000L] = "M"
        suffixes[1_000_000_000L] = "G"
    }

    fun format(value: Int) = format(value.toLong())

    fun format(value: Long): String {
        //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        if (value == java.lang.Long.MIN_VALUE) return format(-java.lang.Long.MAX_VALUE)
        // Negative values are formatted as their magnitude with a leading minus sign.
        if (value < 0) return "-" + format(-value)
        if (value < 1000) return java.lang.Long.toString(value) //deal with easy case

        // Never null here because values below 1000 returned earlier and 1000 is the smallest key.
        val e = suffixes.floorEntry(value)
        val divideBy = e!!.key
        val suffix = e.value

        // Divides by a tenth of the suffix base to keep one decimal digit, e.g. 1,540 / 100 = 15,
        // shown as "1.5k".
        val truncated = value / (divideBy / 10) //the number part of the output times 10
        // A decimal is shown only below 10 units, so 15,400 gives truncated 154 and prints "15k",
        // and 1,000 prints "1k" not "1.0k".
        val hasDecimal = truncated < 100 && truncated / 10.0 != (truncated / 10).toDouble()
        return if (hasDecimal) (truncated / 10.0).toString() + suffix else (truncated / 10).toString() + suffix
    }
}
