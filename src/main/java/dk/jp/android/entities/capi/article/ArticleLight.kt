package dk.jp.android.entities.capi.article

import android.os.Parcelable
import android.view.View
import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * A related article; url holds the article's id, desktopUrl its web address.
 */
@Serializable
@IgnoreExtraProperties
@Parcelize
data class ArticleLight(
    var title: String? = null,
    var url: String = "",
    var desktopUrl: String = "",
    var locked: Boolean? = false,
) : Parcelable, java.io.Serializable {
    fun lockedArticleVisibilityOnLists(): Int = if (locked == true) View.VISIBLE else View.GONE
}
