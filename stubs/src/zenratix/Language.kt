// Stand-in for a Usercentrics UI model (the SDK is not served here): the language of a consent
// entry, named only by the library copy zenratix/ZenraTix. Its real SDK name is not known; only
// the type is named.
package zenratix

class Language
