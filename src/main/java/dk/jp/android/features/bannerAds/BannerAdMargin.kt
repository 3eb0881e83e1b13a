package dk.jp.android.features.bannerAds

import app.content.items.ContentInterface

/** The space after a banner that ends an article's content list. */
class BannerAdMargin : ContentInterface {

    override val type = 21
}
