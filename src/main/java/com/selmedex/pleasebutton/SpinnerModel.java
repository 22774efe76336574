package com.selmedex.pleasebutton;

/**
 * A row of SpinnerAdapter: an icon resource, a title and a subtitle.
 */
public class SpinnerModel {
    /**
     * A drawable resource id, as set on the row's icon.
     */
    private final int icon;
    private final String title;
    private final String subtitle;

    public SpinnerModel(int icon, String title, String subtitle) {
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
