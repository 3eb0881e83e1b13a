/*
 * A segment sequence is either an ordered list of segments or a map.
 */
package tcf.encoding

import com.usercentrics.tcf.core.TcfSegment

sealed class SequenceVersion {
    class ListSequence(val items: List<TcfSegment>) : SequenceVersion()
    class MapSequence(val entries: Map<*, *>) : SequenceVersion()
}
