package app.util

/** A consent: given, refused, or never asked. */
enum class TriState { TRUE, FALSE, UNINITIALIZED }

/**
 * Only TRUE counts; every other TriState value yields false.
 */
fun TriState.isTrue(): Boolean = this == TriState.TRUE

fun Boolean.toTriState(): TriState = if (this) TriState.TRUE else TriState.FALSE
