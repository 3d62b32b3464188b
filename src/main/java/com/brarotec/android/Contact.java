package com.brarotec.android;

/**
 * One row of the older contacts lists: the contact, its phone row and number, and its kind (0
 * phone, 1 email, 2 social profile). The list adapter tags each row's view with it.
 */
public class Contact {

    private final long contactId;
    private final long phoneId;
    private final String name;
    private final String number;
    private final int type;

    public Contact(long contactId, long phoneId, String name, String number, int type) {
        this.contactId = contactId;
        this.phoneId = phoneId;
        this.name = name;
        this.number = number;
        this.type = type;
    }

    public long getContactId() {
        return contactId;
    }

    public long getPhoneId() {
        return phoneId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getType() {
        return type;
    }
}
