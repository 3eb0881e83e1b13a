/*
 * Carries an image's small URL, big URL and caption as a Parcelable. writeToParcel writes the
 * three strings in field order and CREATOR reads them back in that same order, so the two must
 * change together. A null field travels as null.
 */
package dk.jp.android.features.imageView

import android.os.Parcel
import android.os.Parcelable

data class ImageItem(
        var smallUrl: String?,
        var bigUrl: String?,
        var caption: String?,
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.smallUrl)
        dest.writeString(this.bigUrl)
        dest.writeString(this.caption)
    }

    /**
     * newArray gives an array of nulls that the Parcelable machinery fills in.
     */
    companion object CREATOR : Parcelable.Creator<ImageItem> {
        override fun createFromParcel(parcel: Parcel): ImageItem {
            return ImageItem(
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ImageItem?> {
            return arrayOfNulls(size)
        }
    }
}
