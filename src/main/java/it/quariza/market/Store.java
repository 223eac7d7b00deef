package it.quariza.market;

import android.content.Context;
import android.widget.Toast;

import java.util.Set;

import it.quariza.R;
import it.quariza.entities.Magazine;
import it.quariza.treenewsstand.TreeNewsstand;
import stubs.Billing;

/** Buys issues through the billing service and marks the bought ones purchased. */
public class Store {
    private final TreeNewsstand newsstand;

    public Store(TreeNewsstand newsstand) {
        this.newsstand = newsstand;
    }

    /** Marks purchased the catalogue's issues that the billing service reports bought. */
    public void reinit() {
        Set<String> bought = Billing.getPurchases();
        for (Magazine mag : newsstand.getModel().getData()) {
            if (bought.contains(mag.getIssueID())) {
                mag.setPurchased(true);
            }
        }
    }

    public void buy(Magazine mag, Context ctx) {
        if (Billing.purchase(mag.getIssueID())) {
            mag.setPurchased(true);
            newsstand.getModel().notifyChanged();
        } else {
            Toast.makeText(ctx, R.string.purchase_not_paid, Toast.LENGTH_LONG).show();
        }
    }
}
