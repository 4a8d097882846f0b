// Stand-in for the game's agentware (not served by any registry): a search query; either field may be null.
package edu.umich.eecs.tac.props;

import java.util.Objects;

public class Query {

    private final String manufacturer;
    private final String component;

    public Query(String manufacturer, String component) {
        this.manufacturer = manufacturer;
        this.component = component;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getComponent() {
        return component;
    }

    /** The focus level: how many of the two fields are set. */
    public QueryType getType() {
        return QueryType.values()[(manufacturer == null ? 0 : 1) + (component == null ? 0 : 1)];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Query && Objects.equals(manufacturer, ((Query) o).manufacturer)
            && Objects.equals(component, ((Query) o).component);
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
