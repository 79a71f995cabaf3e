/*
 * Accepts or rejects contacts by whether a search text occurs in any of their names or entries.
 * create normalizes the text once with Helper.normalizeName and picks a positive, negative or
 * accept-all filter by toggle state. matches runs matchesText, which checks names, then the listed
 * entries, then nickname, note and dates, and stops at the first hit. In negative mode the result
 * is flipped. The text comparison itself is left to CommonMethods.containsText.
 */
package app.filter;

import app.contact.Contact;
import app.contacts.CommonMethods;
import app.contacts.Helper;
import app.contactedit.ContactItem;

import app.contactdata.ContactEmailItem;
import app.contactdata.ContactEventItem;
import app.contactdata.ContactValueItem;
import app.contactdata.ContactWebsiteItem;
import app.contactdata.Organization;
import app.contactdata.PostalAddress;
import app.contactdata.Website;

class TextFilter implements Filter {
    /**
     * Already normalized when built through create.
     */
    String text;
    boolean enabled;

    TextFilter(String text, boolean enabled) {
        this.text = text;
        this.enabled = enabled;
    }

    // Looks for the text in the names and in every entry not marked as deleted.
    private boolean matchesText(Contact contact) {
        // The name fields here, and the nickname, note and date fields at the end, have no deleted
        // flag and are searched without one.
        if (CommonMethods.containsText(contact.getDisplayNameAlt(), this.text)) {
            return true;
        } else if (CommonMethods.containsText(contact.getFirstNameAlt(), this.text)) {
            return true;
        } else if (CommonMethods.containsText(contact.getMiddleNameAlt(), this.text)) {
            return true;
        } else if (CommonMethods.containsText(contact.getLastNameAlt(), this.text)) {
            return true;
        } else if (CommonMethods.containsText(contact.getNamePrefix(), this.text)) {
            return true;
        } else if (CommonMethods.containsText(contact.getNameSuffix(), this.text)) {
            return true;
        } else {
            PostalAddress address;
            // List entries marked deleted are skipped, so text found only in deleted entries does
            // not match.
            for (int i = 0; i < contact.getAddresses().size(); ++i) {
                address = contact.getAddresses().get(i);
                // Addresses are searched through the text formatAddress returns rather than field
                // by field.
                if (!address.deleted && CommonMethods.containsText(address.formatAddress(), this.text)) {
                    return true;
                }
            }

            for (int i = 0; i < contact.getEmails().size(); ++i) {
                ContactEmailItem email = contact.getEmails().get(i);
                // Emails match on the address field only.
                if (!email.deleted && CommonMethods.containsText(email.address, this.text)) {
                    return true;
                }
            }

            for (int i = 0; i < contact.getInstantMessages().size(); ++i) {
                ContactEventItem im = contact.getInstantMessages().get(i);
                // Instant-message and relation entries match on their value field.
                if (!im.deleted && CommonMethods.containsText(im.value, this.text)) {
                    return true;
                }
            }

            ContactValueItem phone;
            // Both the primary and the secondary value of each phone entry are searched.
            for (int i = 0; i < contact.getPhones().size(); ++i) {
                phone = contact.getPhones().get(i);
                if (!phone.deleted && CommonMethods.containsText(phone.value, this.text)) {
                    return true;
                }

                if (!phone.deleted && CommonMethods.containsText(phone.normalized, this.text)) {
                    return true;
                }
            }

            for (int i = 0; i < contact.getOrganizations().size(); ++i) {
                Organization org = contact.getOrganizations().get(i);
                // Organizations match on name only.
                if (!org.deleted && CommonMethods.containsText(org.getName(), this.text)) {
                    return true;
                }
            }

            for (int i = 0; i < contact.getRelations().size(); ++i) {
                ContactWebsiteItem relation = contact.getRelations().get(i);
                if (!relation.deleted && CommonMethods.containsText(relation.value, this.text)) {
                    return true;
                }
            }

            for (int i = 0; i < contact.getWebsites().size(); ++i) {
                Website website = contact.getWebsites().get(i);
                if (!website.deleted && CommonMethods.containsText(website.value, this.text)) {
                    return true;
                }
            }

            // Reached only when no name or list entry matched; the checking order affects only how
            // much work is done, not the result.
            if (CommonMethods.containsText(contact.getNickname(), this.text)) {
                return true;
            } else if (CommonMethods.containsText(contact.getNote(), this.text)) {
                return true;
            } else if (CommonMethods.containsText(contact.getAnniversary(), this.text)) {
                return true;
            } else if (CommonMethods.containsText(contact.getBirthday(), this.text)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * A disabled toggle returns an AcceptAllFilter, so the text is neither normalized nor
     * searched.
     */
    static Filter create(String text, FilterSettings.ToggleState toggleState) {
        switch (toggleState) {
            case EnabledPositive:
                return new TextFilter(Helper.normalizeName(text), true);
            case EnabledNegative:
                return new TextFilter(Helper.normalizeName(text), false);
            default:
                return new AcceptAllFilter();
        }
    }

    @Override
    public boolean matches(ContactItem item) {
        // Positive mode keeps contacts that contain the text, and negative mode keeps those
        // without it.
        return this.matchesText((Contact) item.getType()) ? this.enabled : !this.enabled;
    }
}
