// Stand-in for the game's agentware (not served by any registry): a day's conversions and revenue by query.
package edu.umich.eecs.tac.props;

import java.util.HashMap;
import java.util.Map;

import se.sics.isl.transport.Transportable;

public class SalesReport implements Transportable {

    private final Map<Query, Integer> conversions = new HashMap<Query, Integer>();
    private final Map<Query, Double> revenue = new HashMap<Query, Double>();

    public void addQuery(Query query, int conversions, double revenue) {
        this.conversions.put(query, conversions);
        this.revenue.put(query, revenue);
    }

    public int getConversions(Query query) {
        return conversions.getOrDefault(query, 0);
    }

    public double getRevenue(Query query) {
        return revenue.getOrDefault(query, 0d);
    }
}
