package app.frontpage.model

import dk.jp.android.entities.frapi.frontpage.FrontpageMetadata
import dk.jp.android.features.articleList.ArticleListContent

/**
 * The spacer row between a block's last article and the next header, painted in the page colour.
 */
data class BlockHeaderExtraSpace(
    val metadata: FrontpageMetadata,
) : ArticleListContent()
