// Stand-in for the game's agentware (not served by any registry): a generic ad, or an ad for one product.
package edu.umich.eecs.tac.props;

public class Ad {

    private final Product product;

    public Ad() {
        this(null);
    }

    public Ad(Product product) {
        this.product = product;
    }

    public Product getProduct() {
        return product;
    }

    @Override
    public String toString() {
        return product == null ? "generic ad" : "ad for " + product;
    }
}
