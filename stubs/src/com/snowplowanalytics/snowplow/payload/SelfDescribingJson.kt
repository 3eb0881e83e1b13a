// Stand-in for the Snowplow tracker's self-describing JSON (not served here): a schema URI and its
// data.
package com.snowplowanalytics.snowplow.payload

class SelfDescribingJson(val schema: String, val data: Any?)
