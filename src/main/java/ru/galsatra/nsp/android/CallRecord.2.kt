package ru.galsatra.nsp.android

// Known international calling codes, used to split the country code off a "+" number.
private val InternationalCallingCodes = """
1 7 20 27 30 31 32 33 34 36 39 40 41 43 44 45 46 47 48 49 51 52 53 54 55 56 57 58 60 61 62 63 64 65 66
81 82 84 86 90 91 92 93 94 95 98
211 212 213 216 218 220 221 222 223 224 225 226 227 228 229 230 231 232 233 234 235 236 237 238 239 240 241 242 243 244 245 246 248 249
250 251 252 253 254 255 256 257 258 260 261 262 263 264 265 266 267 268 269 290 291 297 298 299
350 351 352 353 354 355 356 357 358 359 370 371 372 373 374 375 376 377 378 380 381 382 383 385 386 387 389
420 421 423
500 501 502 503 504 505 506 507 508 509 590 591 592 593 594 595 596 597 598 599
670 672 673 674 675 676 677 678 679 680 681 682 683 685 686 687 688 689 690 691 692
850 852 853 855 856 880 886
960 961 962 963 964 965 966 967 968 970 971 972 973 974 975 976 977 992 993 994 995 996 998
""".trim().split(Regex("""\s+""")).toSet()

/**
 * Keeps digits, '*' and '#', and '+' only as the very first character after trimming; everything
 * else is dropped.
 */
fun String.sanitizedDialString(): String = buildString {
    for ((index, char) in trim().withIndex()) {
        when {
            char.isDigit() -> append(char)
            char == '+' && index == 0 -> append(char)
            char == '*' || char == '#' -> append(char)
        }
    }
}

fun String.formatPhoneNumberForDisplay(): String {
    val dialString = sanitizedDialString()
    // Input with no digits, e.g. "*#", is returned sanitized, or trimmed raw if sanitizing left
    // nothing.
    if (dialString.isBlank() || dialString.none(Char::isDigit)) {
        return dialString.ifBlank { trim() }
    }

    // Digits come from the raw text, so a '+' dropped mid-string still leaves its digits in place.
    val digits = filter(Char::isDigit)
    return when {
        dialString.startsWith("+") && digits.startsWith("7") -> formatRussianNumber(
            leadingPrefix = "+7",
            digits = digits.drop(1),
        )
        dialString.startsWith("+") && digits.startsWith("1") -> formatNanpNumber(
            leadingPrefix = "+1",
            digits = digits.drop(1),
        )
        // Checked after the +7 and +1 branches, so those country codes never reach the generic
        // grouping.
        dialString.startsWith("+") -> formatInternationalNumber(digits)
        // Eleven digits starting with 8 keep the 8 prefix: "89161234567" -> "8 (916) 123-45-67".
        digits.length == 11 && digits.startsWith("8") -> formatRussianNumber(
            leadingPrefix = "8",
            digits = digits.drop(1),
        )
        digits.length == 11 && digits.startsWith("7") -> formatRussianNumber(
            leadingPrefix = "+7",
            digits = digits.drop(1),
        )
        else -> dialString
    }
}

/**
 * Builds "+7 (916) 123-45-67"; partial input stays open, e.g. "91" gives "+7 (91" with no closing
 * parenthesis.
 */
private fun formatRussianNumber(
    leadingPrefix: String,
    digits: String,
): String {
    val areaCode = digits.take(3)
    val afterAreaCode = digits.drop(areaCode.length)
    val firstGroup = afterAreaCode.take(3)
    val afterFirstGroup = afterAreaCode.drop(firstGroup.length)
    val secondGroup = afterFirstGroup.take(2)
    val thirdGroup = afterFirstGroup.drop(secondGroup.length).take(2)
    // Digits beyond ten are grouped and appended after a space.
    val extraDigits = afterFirstGroup.drop(secondGroup.length + thirdGroup.length)

    return buildString {
        append(leadingPrefix)
        if (areaCode.isNotEmpty()) {
            append(" (")
            append(areaCode)
            if (areaCode.length == 3) {
                append(")")
            }
        }
        if (firstGroup.isNotEmpty()) {
            if (areaCode.length == 3) {
                append(" ")
            }
            append(firstGroup)
        }
        if (secondGroup.isNotEmpty()) {
            // Separators are added only once the previous group is complete, so partial numbers
            // carry no dangling dash.
            if (firstGroup.length == 3) {
                append("-")
            }
            append(secondGroup)
        }
        if (thirdGroup.isNotEmpty()) {
            if (secondGroup.length == 2) {
                append("-")
            }
            append(thirdGroup)
        }
        if (extraDigits.isNotEmpty()) {
            append(" ")
            append(extraDigits.groupNationalDigits().joinToString(" "))
        }
    }
}

/**
 * Builds "+1 (212) 555-0123"; extra digits after ten follow in groups.
 */
private fun formatNanpNumber(
    leadingPrefix: String,
    digits: String,
): String {
    val areaCode = digits.take(3)
    val exchangeCode = digits.drop(areaCode.length).take(3)
    val lineNumber = digits.drop(areaCode.length + exchangeCode.length).take(4)
    val extraDigits = digits.drop(areaCode.length + exchangeCode.length + lineNumber.length)

    return buildString {
        append(leadingPrefix)
        if (areaCode.isNotEmpty()) {
            append(" (")
            append(areaCode)
            if (areaCode.length == 3) {
                append(")")
            }
        }
        if (exchangeCode.isNotEmpty()) {
            if (areaCode.length == 3) {
                append(" ")
            }
            append(exchangeCode)
        }
        if (lineNumber.isNotEmpty()) {
            if (exchangeCode.length == 3) {
                append("-")
            }
            append(lineNumber)
        }
        if (extraDigits.isNotEmpty()) {
            append(" ")
            append(extraDigits.groupNationalDigits().joinToString(" "))
        }
    }
}

private fun formatInternationalNumber(digits: String): String {
    if (digits.isEmpty()) {
        // A lone "+" with no digits stays "+".
        return "+"
    }

    val countryCode = digits.internationalCountryCode()
    val nationalDigits = digits.drop(countryCode.length).groupNationalDigits()
    if (nationalDigits.isEmpty()) {
        return "+$countryCode"
    }

    return "+$countryCode ${nationalDigits.joinToString(" ")}"
}

// Longest known prefix of up to three digits; falls back to the first three digits.
private fun String.internationalCountryCode(): String {
    // Tries three digits, then two, then one, so "380..." yields 380 rather than a shorter match.
    val maxLength = minOf(3, length)
    for (candidateLength in maxLength downTo 1) {
        val candidate = take(candidateLength)
        if (candidate in InternationalCallingCodes) {
            return candidate
        }
    }
    // Unknown prefixes still take up to three digits as the country code.
    return take(minOf(3, length))
}

// Splits into groups of three, leaving a final group of up to four digits.
private fun String.groupNationalDigits(): List<String> {
    if (isEmpty()) {
        return emptyList()
    }
    // Example: "1234567" -> ["123", "4567"]; "12345" -> ["1", ...] never happens: it gives ["123",
    // "45"].
    if (length <= 4) {
        return listOf(this)
    }

    val groups = mutableListOf<String>()
    var remainingDigits = this
    while (remainingDigits.length > 4) {
        groups += remainingDigits.take(3)
        remainingDigits = remainingDigits.drop(3)
    }
    groups += remainingDigits
    return groups
}

// Key for grouping recent calls: last ten digits, otherwise the lowercased trimmed text.
internal fun String.recentGroupKey(): String {
    val digitsOnly = buildString {
        for (char in this@recentGroupKey) {
            if (char.isDigit()) {
                append(char)
            }
        }
    }
    return when {
        // Last ten digits make "+7 916..." and "8 916..." fall into the same group.
        digitsOnly.length >= 10 -> digitsOnly.takeLast(10)
        digitsOnly.isNotBlank() -> digitsOnly
        else -> trim().lowercase()
    }
}
