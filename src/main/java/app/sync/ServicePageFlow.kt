/*
 * Maps one Firestore query document to a ServicePage and emits it once. flowOn moves the
 * conversion to the Default dispatcher while the collector keeps its own context.
 */
package app.sync

import com.google.firebase.firestore.QueryDocumentSnapshot
import dk.jp.android.entities.capi.servicePage.ServicePage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class ServicePageFlow {

    fun runSuspend(doc: QueryDocumentSnapshot): Flow<ServicePage> {
        return flow<ServicePage> {
            val item = doc.toObject(ServicePage::class.java).also {
                // Carries the document id into idString.
                it.idString = doc.id
            }

            emit(item)
        }.flowOn(Dispatchers.Default)
    }
}
