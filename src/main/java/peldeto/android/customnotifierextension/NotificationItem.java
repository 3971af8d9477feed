/*
 * Holds one notification: the posting package, an icon resource id, the title and the text, all
 * fixed at construction and read through final getters. Constructor arguments are stored
 * unchecked, so the string fields may be null.
 */
package peldeto.android.customnotifierextension;

public class NotificationItem {
    private final String mPackageName;
    private final int mIcon;
    private final String mTitle;
    private final String mText;

    public NotificationItem(String packageName, int icon, String title, String text) {
        this.mPackageName = packageName;
        this.mIcon = icon;
        this.mTitle = title;
        this.mText = text;
    }

    public final String getPackageName() {
        return this.mPackageName;
    }

    public final int getIcon() {
        return this.mIcon;
    }

    public final String getTitle() {
        return this.mTitle;
    }

    public final String getText() {
        return this.mText;
    }

}
