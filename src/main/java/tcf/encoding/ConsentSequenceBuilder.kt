/*
 * Chooses which TCF segments to encode for a model. `CORE` always comes first, then `PUBLISHER_TC`
 * if the model has publisher TC, or else `VENDORS_DISCLOSED` if it has disclosed vendors, never
 * both. A model with both gives `CORE`, `PUBLISHER_TC`.
 */
package tcf.encoding

import com.usercentrics.tcf.core.TcModel
import com.usercentrics.tcf.core.TcfSegment
import com.usercentrics.tcf.core.encoder.ConsentSequenceBase

internal class ConsentSequenceBuilder(tcModel: TcModel) : ConsentSequenceBase() {
    override var sequence: SequenceVersion =
        SequenceVersion.ListSequence(listOf(TcfSegment.CORE))

    init {
        if (tcModel.hasPublisherTc()) {
            // The cast holds because the property initializer above has just set `sequence` to a
            // `ListSequence`.
            val updatedList = (sequence as SequenceVersion.ListSequence).items.toMutableList()
            updatedList.add(TcfSegment.PUBLISHER_TC)
            sequence = SequenceVersion.ListSequence(updatedList.toList())
        } else if (tcModel.hasVendorsDisclosed()) {
            val updatedList = (sequence as SequenceVersion.ListSequence).items.toMutableList()
            updatedList.add(TcfSegment.VENDORS_DISCLOSED)
            sequence = SequenceVersion.ListSequence(updatedList.toList())
        }
    }
}
