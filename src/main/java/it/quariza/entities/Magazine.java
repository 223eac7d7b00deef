/*
 * Issue record built from the catalogue or from the library table. Identity, texts and date are
 * fixed at construction, while the free and purchased flags, the icon bitmap and the subscription
 * list can change later.
 */
package it.quariza.entities;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.List;

import it.quariza.subscriptions.ExternalSubscription;

/** One issue of the magazine. */
public class Magazine {

    public enum MagazineOwnership {
        NOT_OWNED,
        PREVIEW,
        OWNED
    }

    private final String issueID;
    private final String title;
    private final String description;
    private final String price;
    private boolean free;
    private final boolean onStore;
    private final String previewID;
    private final Date pubDate;
    /**
     * Starts false; Store sets it when the billing service reports the issue bought.
     */
    private boolean purchased;
    /**
     * Kept as a decoded bitmap; Library writes it into the table as PNG and decodes it again when
     * reading.
     */
    private Bitmap iconBitmap;
    private List<ExternalSubscription> extTokens;

    /**
     * Library builds its issues with an empty price and preview ID and with free and onStore
     * false, because its table stores none of these.
     */
    public Magazine(String issueID, String title, String description, String price, boolean free,
            boolean onStore, String previewID, Date pubDate) {
        this.issueID = issueID;
        this.title = title;
        this.description = description;
        this.price = price;
        this.free = free;
        this.onStore = onStore;
        this.previewID = previewID;
        this.pubDate = pubDate;
    }

    public String getIssueID() {
        return issueID;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public boolean getIsOnStore() {
        return onStore;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public String getPreviewID() {
        return previewID;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public MagazineOwnership getOwnership() {
        // Free or bought counts as owned. For example, a priced issue with purchased false is
        // NOT_OWNED; this method returns only these two values.
        return (purchased || free) ? MagazineOwnership.OWNED : MagazineOwnership.NOT_OWNED;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public void setExtTokens(List<ExternalSubscription> extTokens) {
        this.extTokens = extTokens;
    }
}
