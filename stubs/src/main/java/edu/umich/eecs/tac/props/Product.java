// Stand-in for the game's agentware (not served by any registry): a product of the retail catalog.
package edu.umich.eecs.tac.props;

import java.util.Objects;

public class Product {

    private final String manufacturer;
    private final String component;

    public Product(String manufacturer, String component) {
        this.manufacturer = manufacturer;
        this.component = component;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getComponent() {
        return component;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Product && Objects.equals(manufacturer, ((Product) o).manufacturer)
            && Objects.equals(component, ((Product) o).component);
    }

    @Override
    public int hashCode() {
        return Objects.hash(manufacturer, component);
    }

    @Override
    public String toString() {
        return "(" + manufacturer + "," + component + ")";
    }
}
