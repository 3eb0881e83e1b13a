package consent

import com.usercentrics.sdk.v2.settings.data.UsercentricsService

class ServiceCategorySlugComparator : Comparator<UsercentricsService> {
    override fun compare(o1: UsercentricsService, o2: UsercentricsService): Int {
        // Orders by categorySlug; compareValues places null values before any other value.
        return compareValues(o1.categorySlug, o2.categorySlug)
    }
}
