/*
 * Turns one Firestore query document into an Article and emits it as a single-item flow, with the
 * conversion moved onto the IO dispatcher.
 */
package app.sync

import com.google.firebase.firestore.QueryDocumentSnapshot
import dk.jp.android.entities.capi.article.Article
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class ArticleSnapshotFlow {
    fun runSnapshot(doc: QueryDocumentSnapshot): Flow<Article> = flow {
        // The document id becomes its idString.
        val article = doc.toObject(Article::class.java)
        article.idString = doc.id
        emit(article)
    } .flowOn(Dispatchers.IO)
}
