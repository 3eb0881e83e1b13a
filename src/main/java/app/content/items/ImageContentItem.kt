/*
 * Wraps an image for view type 9. It is built either from a single URL or from an inline image's
 * small and big URLs and its caption.
 */
package app.content.items

import dk.jp.android.entities.capi.article.InlineImageItem
import dk.jp.android.features.imageView.ImageItem

class ImageContentItem(
        val imageItem: ImageItem
) : ContentInterface {

    override val type = 9

    companion object {
        fun fromUrl(imgSrc: String): ImageContentItem {
            // The same URL fills both image slots, and there is no caption.
            return ImageContentItem(ImageItem(imgSrc, imgSrc, null))
        }

        /**
         * A null item gives an image whose URLs and caption are all null.
         */
        fun fromInlineImage(item: InlineImageItem?): ImageContentItem {
            return ImageContentItem(
                    ImageItem(
                            item?.small?.url,
                            item?.big?.url,
                            item?.imageCaption
                    )
            )
        }
    }
}
