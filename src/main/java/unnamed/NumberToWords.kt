/*
 * Spells a Long in Indonesian words: toWords handles the sign and zero, then words recurses by
 * size, and toWords trims and collapses the doubled or trailing spaces left by empty parts.
 */
package unnamed

/**
 * Writes a number in Indonesian words ("terbilang"): 1500 -> "seribu lima ratus".
 */
class NumberToWords {
    /**
     * Index 0 adds no word, so a zero remainder such as 100 % 100 leaves only a space.
     */
    private val units = arrayOf("", "satu", "dua", "tiga", "empat", "lima", "enam", "tujuh", "delapan", "sembilan", "sepuluh", "sebelas")

    fun toWords(n: Long): String = when {
        n < 0 -> "minus " + toWords(-n)
        n == 0L -> "nol"
        else -> words(n).trim().replace(Regex("\\s+"), " ")
    }

    private fun words(n: Long): String = when {
        n < 12 -> units[n.toInt()]
        // 13 gives words(3) + " belas", that is "tiga belas".
        n < 20 -> words(n - 10) + " belas"
        n < 100 -> words(n / 10) + " puluh " + words(n % 10)
        n < 200 -> "seratus " + words(n - 100)
        n < 1000 -> words(n / 100) + " ratus " + words(n % 100)
        // 1500 takes this branch, giving "seribu " + words(500), that is "seribu lima ratus".
        n < 2000 -> "seribu " + words(n - 1000)
        n < 1_000_000 -> words(n / 1000) + " ribu " + words(n % 1000)
        n < 1_000_000_000 -> words(n / 1_000_000) + " juta " + words(n % 1_000_000)
        n < 1_000_000_000_000 -> words(n / 1_000_000_000) + " miliar " + words(n % 1_000_000_000)
        else -> words(n / 1_000_000_000_000) + " triliun " + words(n % 1_000_000_000_000)
    }
}
