// Stand-in for the Usercentrics consent SDK's TCF encoder (not served here): the segment order a TC string
// is written in (the sequence types are the SDK copy in tcf/encoding).
package com.usercentrics.tcf.core.encoder

import tcf.encoding.SequenceVersion

abstract class ConsentSequenceBase {
    abstract var sequence: SequenceVersion
}
