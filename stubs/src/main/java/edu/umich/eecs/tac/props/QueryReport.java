// Stand-in for the game's agentware (not served by any registry): a day's impressions and clicks by query.
package edu.umich.eecs.tac.props;

import java.util.HashMap;
import java.util.Map;

import se.sics.isl.transport.Transportable;

public class QueryReport implements Transportable {

    private final Map<Query, int[]> counts = new HashMap<Query, int[]>();

    public void addQuery(Query query, int impressions, int clicks) {
        counts.put(query, new int[] {impressions, clicks});
    }

    public int getImpressions(Query query) {
        return counts.getOrDefault(query, new int[2])[0];
    }

    public int getClicks(Query query) {
        return counts.getOrDefault(query, new int[2])[1];
    }
}
