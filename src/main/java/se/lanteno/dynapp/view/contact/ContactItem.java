/*
 * Holds one contact value together with its ItemType and maps that type to an action name and a
 * localized label. PHONE and MOBILE map to the same "phone" action but get different labels.
 * CUSTOM falls to the defaults in both switches: a null action and an empty label.
 */
package se.lanteno.dynapp.view.contact;

import android.content.Context;

import se.lanteno.dynapp.StringIds;

public class ContactItem {
    private String value;
    private ItemType type;

    public ContactItem(String v, ItemType t) {
        value = v;
        type = t;
    }

    /**
     * The returned name is what ContactDialogFragment passes to Action.ActionBuilder; an address
     * opens "directions" rather than a map of its own.
     */
    public String getAction() {
        switch (getType()) {
            case WEB:
                return "web";
            case EMAIL:
                return "email";
            case PHONE:
            case MOBILE:
                return "phone";
            case ADDRESS:
                return "directions";
            default:
                return null;
        }
    }

    public ItemType getType() {
        return type;
    }

    public String getLabel(Context context) {
        switch (type) {
            case PHONE:
                return context.getString(StringIds.phone);
            case MOBILE:
                return context.getString(StringIds.mobile);
            case WEB:
                return context.getString(StringIds.web);
            case EMAIL:
                return context.getString(StringIds.email);
            case ADDRESS:
                return context.getString(StringIds.address);
            default:
                return "";
        }
    }

    public String getValue() {
        return value;
    }

    public enum ItemType {
        PHONE,
        MOBILE,
        WEB,
        EMAIL,
        ADDRESS,
        CUSTOM
    }
}
