package app.frontpage.model

import articlelist.ArticleListLayoutType
import dk.jp.android.entities.frapi.frontpage.ZoneMetadata
import dk.jp.android.features.articleList.ArticleListContent

/**
 * The header row above a block of articles. A string resource in titleRes wins over title.
 * metadata gives the header's colours; onClick, when set, makes the header a link.
 */
data class BlockHeader(
    val titleRes: Int? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val leadImage: String? = null,
    val metadata: ZoneMetadata? = null,
    val layoutType: ArticleListLayoutType = ArticleListLayoutType.BLOCK_HEADER,
    val onClick: (() -> Unit)? = null,
) : ArticleListContent()
