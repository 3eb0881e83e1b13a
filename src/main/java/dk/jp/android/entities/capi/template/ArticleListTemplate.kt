/*
 * Describes a list template: metadata, a latestnews item list, and separate default and tablet
 * block lists, where either block list may hold null entries.
 */
package dk.jp.android.entities.capi.template

import dk.jp.android.entities.Identifiable
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@IgnoreExtraProperties
data class ArticleListTemplate(
        @get:Exclude
        override var id: Int = 0,
        @get:Exclude
        @Transient
        override var idString: String = "",
        override var metadata: TemplateMetadata? = null,
        var latestnews:List<ElementsItem>? = null ,
        override var blocks:List<BlockItem?>? = null,
        override var blocksTablet:List<BlockItem?>? = null

): WidthDependentTemplateInterface, Identifiable
