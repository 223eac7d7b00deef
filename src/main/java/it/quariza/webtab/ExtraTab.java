package it.quariza.webtab;

/** A web tab of the tabs file: its title, page, icon (a drawable's name) and title size. */
public class ExtraTab {
    private final String title;
    private final String url;
    private final String icon;
    private final int size;

    public ExtraTab(String title, String url, String icon, int size) {
        this.title = title;
        this.url = url;
        this.icon = icon;
        this.size = size;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }

    public int getSize() {
        return size;
    }
}
