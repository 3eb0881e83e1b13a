package dk.jp.android.entities.frapi.frontpage.article

import kotlinx.serialization.Serializable

/**
 * The flags a teaser can carry; a null flag counts as not set.
 */
@Serializable
data class Markers(
    val analysis: Boolean? = null,
    val breakingNews: Boolean? = null,
    val commentary: Boolean? = null,
    val contentMarketing: Boolean? = null,
    val contentSourceFinans: Boolean? = null,
    val contentSourceImpact: Boolean? = null,
    val debate: Boolean? = null,
    val editorial: Boolean? = null,
    val gallery: Boolean? = null,
    val liveBlog: Boolean? = null,
    val locked: Boolean? = null,
    val obituary: Boolean? = null,
    val opinion: Boolean? = null,
    val podcast: Boolean? = null,
    val premium: Boolean? = null,
    val quiz: Boolean? = null,
    val review: Boolean? = null,
    val series: Boolean? = null,
    val sponsored: Boolean? = null,
    val update: Boolean? = null,
    val video: Boolean? = null,
)
