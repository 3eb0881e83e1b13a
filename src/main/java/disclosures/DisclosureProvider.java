/*
 * Looks up a Usercentrics consent disclosure object by its string key.
 */
package disclosures;

import com.usercentrics.sdk.v2.settings.data.ConsentDisclosureObject;

public interface DisclosureProvider {
    ConsentDisclosureObject getDisclosure(String key);
}
