// Stand-in for the Usercentrics consent SDK (not served here): the style values the SDK copies in cmp/
// refer to. The stand-in's banner reads only SectionAlignment; the others carry no settings here.
package com.usercentrics.sdk

enum class SectionAlignment { START, CENTER, END }

/** Which layers show the legal links. */
enum class LegalLinksSettings { BOTH }

class ToggleStyleSettings

class BannerFont

class TitleSettings

class MessageSettings

class ButtonLayout

class SecondLayerStyleSettings
