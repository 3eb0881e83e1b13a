/*
 * Article holds one content API article as a serializable and parcelable data class whose fields
 * are mostly nullable, with null or empty defaults. Its derived properties compute display values:
 * the section label, whether related articles exist, and the publish time. Every timestamp goes
 * through one private parser that logs failures to Crashlytics and returns null, so both the
 * update check and zonedDateTime treat an unparsable time as missing. The light-access check reads
 * the app's string resource for the messaging topic.
 */
package dk.jp.android.entities.capi.article

import android.os.Parcelable
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.WhenSavedFromBFFInterface
import dk.jp.android.features.articleList.ArticleListContent
import dk.jp.common.JPLog
import java.io.Serializable
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable as KSerializable
import kotlinx.serialization.Transient
import dk.jp.android.R
import dk.jp.android.entities.Identifiable
import app.util.toHttpsUrl

@KSerializable
@IgnoreExtraProperties
@Parcelize
data class Article(
    @get:Exclude
    override var id: Int = 0,
    @Transient
    @get:Exclude
    override var idString: String = "",
    var updateInfo: String? = null,
    var metadata: ArticleMetadata? = null,
    var quoteBoxes: List<QuoteBoxesItem>? = null,
    var video: Video? = null,
    var maerke: String? = null,
    var alternativeByline: String? = null,
    var publishData: PublishData? = null,
    var bodyText: String? = "",
    var factsBoxes: List<FactBoxItem>? = null,
    var toolBoxes: List<ToolBox>? = null,
    var homeSectionId: Int? = 0,
    var teasers: Teasers? = null,
    var locked: Boolean? = false,
    var breakingNews: Boolean? = false,
    var homeSectionName: String? = "",
    var desktopUrl: String? = "",
    var titles: Titles? = null,
    var homeSectionPathIds: String? = "",
    var topImages: List<TopImagesItem>? = null,
    var partner: Partner? = null,
    var inlineImages: List<InlineImageItem>? = null,
    var reviewBoxes: List<ReviewBoxItem>? = null,
    var relatedArticles: List<ArticleLight>? = null,
    var publishedDate: String? = "",
    var lastModified: String? = "",
) : ArticleListContent(), WhenSavedFromBFFInterface, Serializable, Identifiable, Parcelable {
  // Serialized, but not part of equality, copying or the parcel
  override var whenSavedFromBFF: Long? = null

  private fun capiTimeToZonedDateTime(capiTimeString: String): ZonedDateTime? {
    return try {
      // The pattern needs milliseconds and an offset without a colon, such as +0100, so other
      // timestamp shapes fail to parse.
      val dtFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())
      ZonedDateTime.parse(capiTimeString, dtFormatter)
    } catch (e: Exception) {
      val msg = "Error parsing capiTimeToZonedDateTime $capiTimeString for article with id: $id"
      // A failed parse is logged with this article's id, and the method then returns null instead
      // of throwing.
      JPLog.logCrash(Firebase.crashlytics, "Article", e.fillInStackTrace(), msg)
      null
    }
  }

  // Counts as updated unless both times parse and the new one is not after the stored one
  fun hasArticleBeenUpdated(newLastModified: String?): Boolean {
    val notUpdated = lastModified?.let { capiTimeToZonedDateTime(it) }?.toInstant()?.let { lastModifiedDate ->
      val newLastModifiedDate = newLastModified?.let { capiTimeToZonedDateTime(it) }?.toInstant()
      // Equal timestamps give isAfter false, so the method returns false. A null or unparsable new
      // value makes this expression false, so the method returns true.
      newLastModifiedDate?.isAfter(lastModifiedDate) == false
    } ?: false
    return !notUpdated
  }

  val articleIsNeedingLightAccess: Boolean get() {
    // The section path is checked only when the topic resource equals "jyllands-posten", and every
    // other topic gives false.
    return when (JpApplication.context.getString(R.string.firebase_cloud_messages_topic)) {
      "jyllands-posten" -> {
        // The ids are split on underscores and compared as whole segments, so "14206" does not
        // match.
        homeSectionPathIds?.split('_')?.contains("4206") ?: false
      }
      else -> false
    }
  }

  val displaySectionName: String get() {
    // The cross-publish check takes precedence over the metadata name.
    if (isCrossPublishedFinans()) return "Finans"
    // Only null falls through here, so an empty homeSectionName is returned as it is.
    return metadata?.sectionDisplayName
      ?: homeSectionName
      ?: ""
  }

  fun isCrossPublishedFinans(): Boolean {
    // A null partner or null image URL makes the comparison null == string, which is false.
    return (partner?.frontpageImageUrl?.toHttpsUrl() == "https://newspaper.example/img/logo/finansLogo_contentAPI.png")
  }

  /**
   * A null list and an empty list both give false.
   */
  val hasRelatedArticles: Boolean
    get() = (relatedArticles?.size ?: 0) > 0

  val zonedDateTime: ZonedDateTime? get() {
    // Null when publishData or publishedTime is null, or when parsing fails.
    return publishData?.publishedTime?.let {
      capiTimeToZonedDateTime(it)
    }
  }
}
