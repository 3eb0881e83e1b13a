package articleitems

import app.content.items.ImageContentItem
import dk.jp.android.features.imageView.ImageItem

/** The article's top image as an image item; a null url gives an item whose image is hidden. */
fun ArticleImageItem(imageUrl: String?): ImageContentItem = ImageContentItem(ImageItem(imageUrl, imageUrl, null))
