// Stand-in for the game's agentware (not served by any registry): the products on sale, with their sales profits.
package edu.umich.eecs.tac.props;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import se.sics.isl.transport.Transportable;

public class RetailCatalog implements Transportable, Iterable<Product> {

    private final Map<Product, Double> salesProfits = new LinkedHashMap<Product, Double>();

    public void addProduct(Product product, double salesProfit) {
        salesProfits.put(product, salesProfit);
    }

    /** The sales profit of a product, 0 for one not in the catalog. */
    public double getSalesProfit(Product product) {
        return salesProfits.getOrDefault(product, 0d);
    }

    public int size() {
        return salesProfits.size();
    }

    @Override
    public Iterator<Product> iterator() {
        return salesProfits.keySet().iterator();
    }
}
