/*
 * Holds one browsing-history record of a location and a title, where a blank title falls back to
 * the location and equality compares locations only.
 */
package translator.browser;

/**
 * 浏览记录Entry，表示单个浏览记录，包括URL及标题。
 */
public final class Entry {
    private String location;
    private String title;

    public Entry(String url) {
        this.location = url;
    }

    public Entry(String url, String title) {
        // A null or blank URL leaves both location and title null.
        if (url == null || url.trim().isEmpty())
            return;

        this.location = url;
        setTitle(title);
    }

    public String getLocation() {
        return location;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // A null or whitespace title is replaced by the location, which may itself be null.
        this.title = (title == null || title.trim().isEmpty()) ? getLocation() : title;
    }

    public void updateTitle(Entry entry) {
        this.setTitle(entry.getTitle());
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public boolean equals(Object anObject) {
        if (this == anObject) {
            return true;
        }
        return
            (anObject instanceof Entry) &&
            (getLocation().equals(((Entry)anObject).getLocation()));
    }

    @Override
    public String toString() {
        return title + "   " + getLocation();
    }

}
