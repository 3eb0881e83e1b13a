/*
 * Declares a package-wide timeout of forty seconds as a Duration.
 */
package app.sync

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

val timeout: Duration = 40.toDuration(DurationUnit.SECONDS)
