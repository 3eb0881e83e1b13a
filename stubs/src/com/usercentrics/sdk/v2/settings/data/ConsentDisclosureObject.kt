// Stand-in for the Usercentrics consent SDK (not served here): one entry of a service's device
// storage disclosure. Only the type is named (by the library copy disclosures/DisclosureProvider).
package com.usercentrics.sdk.v2.settings.data

class ConsentDisclosureObject
