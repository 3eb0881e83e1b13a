/*
 * Read-only view of a consent entry: key, title, texts, category, language, disclosures and a
 * disabled flag.
 */
package zenratix;

import java.util.List;

import consentmodel.Category;

public interface ZenraTix {
    Category getCategory();

    String getContentDescription();

    String getDescription();

    List getDisclosures();

    String getKey();

    Language getLanguage();

    String getTitle();

    Boolean isDisabled();
}
