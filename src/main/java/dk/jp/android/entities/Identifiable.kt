package dk.jp.android.entities

/**
 * A synced document: id is the numeric id, idString the document's key in the store.
 */
interface Identifiable {
    var id: Int
    var idString: String
}
