/*
 * Holds a service page's body text as a document that works with Firestore, kotlinx serialization
 * and Java serialization. Unknown Firestore fields are ignored, and both ids are left out of
 * Firestore writes.
 */
package dk.jp.android.entities.capi.servicePage

import dk.jp.android.entities.Identifiable
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import dk.jp.android.entities.WhenSavedFromBFFInterface
import java.io.Serializable

@kotlinx.serialization.Serializable
@IgnoreExtraProperties
data class ServicePage(
        @get:Exclude
        override var id: Int = 0,
        @get:Exclude @kotlinx.serialization.Transient
        override var idString: String = "",
        var bodyText: String? = null
) : Serializable, WhenSavedFromBFFInterface, Identifiable
{
    // Declared in the class body, so it is left out of the data class's equals, hashCode, copy and
    // toString.
    override var whenSavedFromBFF: Long? = null
}
