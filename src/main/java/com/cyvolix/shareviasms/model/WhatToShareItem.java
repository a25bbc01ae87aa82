package com.cyvolix.shareviasms.model;

/**
 * One detail of a vCard that can be shared, listed under its header.
 */
public class WhatToShareItem {

    private final String header;
    private final int headerResource;
    private final String detail;
    private final String extras;
    // -1 until the adapter picks the avatar's colour.
    private int color = -1;
    private boolean checked;

    /**
     * @param extras The type of the detail (such as "cell"), whose first letter the avatar shows,
     *               or null.
     */
    public WhatToShareItem(String header, int headerResource, String detail, String extras) {
        this.header = header;
        this.headerResource = headerResource;
        this.detail = detail;
        this.extras = extras;
    }

    public String getHeader() {
        return header;
    }

    public int getHeaderResource() {
        return headerResource;
    }

    public String getDetail() {
        return detail;
    }

    public String getExtras() {
        return extras;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
