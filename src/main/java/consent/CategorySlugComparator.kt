package consent

import com.usercentrics.sdk.v2.settings.data.UsercentricsCategory

class CategorySlugComparator : Comparator<UsercentricsCategory> {
    override fun compare(o1: UsercentricsCategory, o2: UsercentricsCategory): Int {
        // Orders by categorySlug; compareValues places null values before any other value.
        return compareValues(o1.categorySlug, o2.categorySlug)
    }
}
