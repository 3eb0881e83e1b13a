/*
 * Converts one Firestore query document into an ArticleListTemplate and emits it as the only value
 * of a cold flow, so the conversion reruns on the Default dispatcher each time the flow is
 * collected.
 */
package app.sync

import com.google.firebase.firestore.QueryDocumentSnapshot
import dk.jp.android.entities.capi.template.ArticleListTemplate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class ArticleListTemplateFlow {
    fun runSuspend(doc: QueryDocumentSnapshot): Flow<ArticleListTemplate> {
        return flow<ArticleListTemplate> {
            val item = doc.toObject(ArticleListTemplate::class.java).also {
                // Copies the document id onto the result.
                it.idString = doc.id
            }

            emit(item)
        }.flowOn(Dispatchers.Default)
    }
}
