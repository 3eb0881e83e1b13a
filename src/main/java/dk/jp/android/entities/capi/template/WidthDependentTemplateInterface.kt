package dk.jp.android.entities.capi.template

/**
 * A template with one block list for phones and one for tablets.
 */
interface WidthDependentTemplateInterface {
    val blocks: List<BlockItem?>?
    val blocksTablet: List<BlockItem?>?
    val metadata: TemplateMetadata?
}
