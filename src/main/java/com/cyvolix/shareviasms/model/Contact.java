package com.cyvolix.shareviasms.model;

import java.io.Serializable;

/**
 * A contact of the phone: its name, its lookup key and, once chosen, the text that is shared.
 */
public class Contact implements Serializable {

    private final String name;
    private final String lookUpKey;
    private final String shareDetails;
    private boolean checked;

    public Contact(String name, String lookUpKey, String shareDetails) {
        this.name = name;
        this.lookUpKey = lookUpKey;
        this.shareDetails = shareDetails;
    }

    public String getName() {
        return name;
    }

    public String getLookUpKey() {
        return lookUpKey;
    }

    public String getShareDetails() {
        return shareDetails;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
