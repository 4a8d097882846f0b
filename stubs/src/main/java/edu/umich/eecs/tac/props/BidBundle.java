// Stand-in for the game's agentware (not served by any registry): an advertiser's bids, ads and spend
// limits for one day, iterable over its queries in the order they were added.
package edu.umich.eecs.tac.props;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import se.sics.isl.transport.Transportable;

public class BidBundle implements Transportable, Iterable<Query> {

    private final Set<Query> queries = new LinkedHashSet<Query>();
    private final Map<Query, Double> bids = new HashMap<Query, Double>();
    private final Map<Query, Ad> ads = new HashMap<Query, Ad>();
    private final Map<Query, Double> dailyLimits = new HashMap<Query, Double>();
    private double campaignDailySpendLimit = Double.NaN;

    public void addQuery(Query query, double bid, Ad ad) {
        setBid(query, bid);
        setAd(query, ad);
    }

    public void setBid(Query query, double bid) {
        queries.add(query);
        bids.put(query, bid);
    }

    public void setAd(Query query, Ad ad) {
        queries.add(query);
        ads.put(query, ad);
    }

    public void setDailyLimit(Query query, double dailyLimit) {
        queries.add(query);
        dailyLimits.put(query, dailyLimit);
    }

    public void setCampaignDailySpendLimit(double campaignDailySpendLimit) {
        this.campaignDailySpendLimit = campaignDailySpendLimit;
    }

    /** The bid for a query, 0 where none is set. */
    public double getBid(Query query) {
        return bids.getOrDefault(query, 0d);
    }

    public Ad getAd(Query query) {
        return ads.get(query);
    }

    /** The daily spend limit of a query, NaN (none) where none is set. */
    public double getDailyLimit(Query query) {
        return dailyLimits.getOrDefault(query, Double.NaN);
    }

    public double getCampaignDailySpendLimit() {
        return campaignDailySpendLimit;
    }

    @Override
    public Iterator<Query> iterator() {
        return queries.iterator();
    }
}
