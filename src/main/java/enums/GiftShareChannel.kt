package enums

/** Where sharing a gift link failed locally, or that the gift limit stopped it. */
enum class GiftShareChannel {
    CLIP_BOARD,
    SMS,
    MESSENGER,
    EMAIL,
    LIMIT_REACHED,
}
