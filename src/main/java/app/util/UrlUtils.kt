package app.util

import android.content.Context
import android.graphics.Color
import android.net.Uri
import dk.jp.android.BuildConfig
import dk.jp.android.R
import dk.jp.android.app.JpApplication
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Attempts to extract a Medwatch ID from the given input by matching the URL format.
 * The input must match the pattern: "medwatch://articles/{id}" where {id} is a numeric string.
 * @param input The input string
 * @return The extracted ID if matched, or null if no valid ID is found.
 */
fun extractMedwatchId(input: String): String? {
    // If the input itself is a numeric ID, return it immediately.
    if (input.toLongOrNull() != null) return input
    // Requires 5 to 15 digits, but the numeric shortcut above skips this check, so "42" is
    // returned as is.
    val regexPattern = Regex("medwatch://articles/(\\d{5,15})", RegexOption.IGNORE_CASE)
    return input.matchFirstGroup(regexPattern)
}
/**
 * Extracts the section template id from [input] when it contains a section
 * template reference (`/template/section/{id}`).
 *
 * Returns null if [input] does not contain a section template reference.
 */
fun extractSectionTemplateId(input: String): String? {
    // Section ids allow 3 to 15 digits, unlike the 5-digit minimum for articles.
    val regexPattern = Regex("/template/section/(\\d{3,15})", RegexOption.IGNORE_CASE)
    return input.matchFirstGroup(regexPattern)
}

/**
 * Extracts an article id from [input] when it contains an article reference
 * (`/content/article/{id}`). A numeric [input] is returned as it is.
 *
 * Returns null if [input] does not contain a recognised article reference.
 */
fun extractArticleId(input: String): String? {
    // Any input that parses as a Long is returned without the digit-count check.
    if (input.toLongOrNull() != null) return input
    val articleRegex = Regex("/content/article/(\\d{5,15})", RegexOption.IGNORE_CASE)
    return input.matchFirstGroup(articleRegex)
}

/**
 * Extracts a content service id from [input] when it contains a
 * `/content/service/{id}` reference. A numeric [input] is returned as it is.
 *
 * Returns null if [input] does not contain a service reference.
 */
fun extractServiceContentId(input: String): String? {
    if (input.toLongOrNull() != null) return input
    val serviceRegex = Regex("/content/service/(\\d{5,15})", RegexOption.IGNORE_CASE)
    return input.matchFirstGroup(serviceRegex)
}

/** Case-insensitive [Array.contains]. */
fun Array<String>.containsIgnoreCase(value: String): Boolean =
    any { it.equals(value, ignoreCase = true) }

/**
 * Extracts an ECE article id from [input] when its host is the desktop link host.
 * When [useEnvironment] is set, an `eceRedirect` article id is tried first.
 */
fun extractEceId(
    input: String,
    useEnvironment: Boolean,
    context: Context = JpApplication.context
): String? {
    // The eceRedirect form is checked first, so it wins over an ECE pattern in the same URL.
    if (useEnvironment) {
        val envEceId = extractEceRedirectId(input)
        if (envEceId != null) return envEceId
    }

    val desktoplinkHost = context.getString(R.string.desktoplink_host)
    // A blank extra host becomes null, so it can never equal a parsed host.
    val desktoplinkHostExtra = context.getString(R.string.desktoplink_host_extra).nonBlankOrNull()
    // Inputs on other hosts, or not parseable as http(s) URLs, yield null.
    if (!input.hasMatchingHost(desktoplinkHost, desktoplinkHostExtra)) return null

    // The build flag picks the id form: "12345.ece" suffix or "ECE12345" prefix.
    val eceRegexPattern: Regex = when (BuildConfig.ECE_SUFFIX_URLS) {
        true -> Regex("(\\d{5,15}).ece", RegexOption.IGNORE_CASE)
        false -> Regex("ECE(\\d{5,15})", RegexOption.IGNORE_CASE)
    }
    var eceId: String? = input.matchFirstGroup(eceRegexPattern)
    // Fallback: match generic article links
    if (eceId == null) {
        // \W allows one non-word separator, e.g. "article/12345" or "article-12345".
        eceId = input.matchFirstGroup(Regex("article\\W(\\d{5,15})", RegexOption.IGNORE_CASE))
    }
    // Binary asset URLs (e.g. 12345.ece/BINARY/NOTAfile.pdf) are not article page links.
    if (eceId != null && isBinaryEceUrl(input)) return null
    return eceId
}

/**
 * Returns this string's URL on https (scheme, host, port, path and query), dropping any
 * fragment.
 *
 * Returns null if the string is blank or cannot be parsed as a URL.
 */
fun String.toHttpsUrl(): String? = nonBlankOrNull()
    ?.toHttpUrlOrNull()
    ?.let {
        HttpUrl.Builder()
            .scheme("https")
            .host(it.host)
            .port(if (it.port == HttpUrl.defaultPort(it.scheme)) HttpUrl.defaultPort("https") else it.port)
            .encodedPath(it.encodedPath)
            .encodedQuery(it.encodedQuery)
            .build()
            .toString()
    }

/** Returns the first id found by the article, article fallback and Medwatch rules, in that order. */
fun extractAnyId(input: String): String? {
    // All three extractors always run; the elvis order alone decides precedence.
    val articleId = extractArticleId(input)
    val articleFallbackId = extractArticleFallbackId(input)
    val medwatchId = extractMedwatchId(input)
    return articleId ?: articleFallbackId ?: medwatchId
}

/** Returns the content service id of [input], or else its `service_{id}` fallback id. */
fun extractAnyServiceId(input: String): String? {
    val serviceId = extractServiceContentId(input)
    return serviceId ?: extractServiceFallbackId(input)
}

/** Whether [input] points to a binary asset (`{id}.ece/BINARY`). */
fun isBinaryEceUrl(input: String): Boolean =
    Regex("(\\d{5,15}).ece/BINARY", RegexOption.IGNORE_CASE).containsMatchIn(input)

/** Whether the host of this URL is [host] or [extraHost]. */
fun String.hasMatchingHost(host: String, extraHost: String?): Boolean {
    // Exact string comparison, so a subdomain of host does not match.
    val urlHost = toHttpUrlOrNull()?.host
    return urlHost != null && (urlHost == host || urlHost == extraHost)
}

/** Returns the section template id of [input], or else its `section_{id}` fallback id. */
fun extractAnySectionId(input: String): String? {
    val sectionId = extractSectionTemplateId(input)
    return sectionId ?: extractSectionFallbackId(input)
}

/** Returns this string, or null if it is blank. */
fun String.nonBlankOrNull(): String? = if (isBlank()) null else this

/** Returns the first group of the first match of [regex], or null if there is none or it is not numeric. */
fun String.matchFirstGroup(regex: Regex): String? {
    val match = regex.find(this) ?: return null
    // Every regex passed in must have at least one capture group, or groupValues[1] throws.
    val group = match.groupValues[1]
    // Returns only groups that parse as a Long.
    return if (group.toLongOrNull() != null) group else null
}

/**
 * Extracts an ECE-redirect article id from [input] when it matches the
 * `eceRedirect?articleId=...` shape on the desktop link host.
 */
fun extractEceRedirectId(input: String, context: Context = JpApplication.context): String? {
    val desktoplinkHost = context.getString(R.string.desktoplink_host)
    val desktoplinkHostExtra = context.getString(R.string.desktoplink_host_extra).nonBlankOrNull()
    if (!input.hasMatchingHost(desktoplinkHost, desktoplinkHostExtra)) return null
    // The '?' is escaped so it matches literally before articleId.
    val regex = Regex("/eceRedirect\\?articleId=(\\d{5,15})", RegexOption.IGNORE_CASE)
    return input.matchFirstGroup(regex)
}

/**
 * Extracts the article id from an `article_{id}` fallback key.
 *
 * @param url The URL string
 * @return The article id if found, or null if no `article_{id}` pattern matches
 */
fun extractArticleFallbackId(url: String): String? {
    val regex = Regex("article_(\\d{5,15})", RegexOption.IGNORE_CASE)
    return url.matchFirstGroup(regex)
}

/**
 * Extracts a section template id from a `section_{id}` fallback key.
 *
 * @param url The URL string
 * @return The template id if found, or null if no `section_{id}` pattern matches
 */
fun extractSectionFallbackId(url: String): String? {
    // Section and service fallbacks accept 3 digits, while article_ needs 5.
    val regex = Regex("section_(\\d{3,15})", RegexOption.IGNORE_CASE)
    return url.matchFirstGroup(regex)
}

/**
 * Extracts a service template id from a `service_{id}` fallback key.
 *
 * @param url The URL string
 * @return The template id if found, or null if no `service_{id}` pattern matches
 */
fun extractServiceFallbackId(url: String): String? {
    val regex = Regex("service_(\\d{3,15})", RegexOption.IGNORE_CASE)
    return url.matchFirstGroup(regex)
}

fun parseColorOrNull(hex: String): Int? =
    try {
        // The '#' is prepended here, so hex comes without it, e.g. "FF0000"; input already
        // starting with '#' fails and yields null.
        Color.parseColor("#$hex")
    } catch (e: Exception) {
        null
    }

/** Safely parses a [String] as a [Uri], returning null if blank or malformed. */
fun String.toUriOrNull(): Uri? = nonBlankOrNull()?.parseUriOrNull()

fun String.parseUriOrNull(): Uri? =
    try {
        Uri.parse(this)
    } catch (e: Exception) {
        null
    }

fun extractAnyIdOrFallback(input: String, useEnvironment: Boolean): String? {
    // An ECE id takes precedence over the article, fallback and Medwatch ids.
    val eceId = extractEceId(input, useEnvironment)
    val anyId = extractAnyId(input)
    return eceId ?: anyId
}
