package articles

/**
 * How a section is shown when chosen. STANDARD does nothing when the section is already shown;
 * FORCE_EVEN_IF_SAME_AND_RESTART_CONTENT clears and reloads it even then.
 */
enum class SectionChangeType {
    STANDARD,
    FORCE_EVEN_IF_SAME_AND_RESTART_CONTENT
}
