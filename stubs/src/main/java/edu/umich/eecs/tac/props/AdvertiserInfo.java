// Stand-in for the game's agentware (not served by any registry): what the game tells an advertiser of itself.
package edu.umich.eecs.tac.props;

import se.sics.isl.transport.Transportable;

/**
 * Has no read or write methods, because the Transportable in these stubs is an empty interface,
 * whereas the library's Transportable types serialize themselves for transport.
 */
public class AdvertiserInfo implements Transportable {

    private final String publisherId;
    private final String manufacturerSpecialty;
    private final String componentSpecialty;
    private final int distributionCapacity;
    private final int distributionWindow;
    private final double manufacturerBonus;
    private final double componentBonus;

    public AdvertiserInfo(String publisherId, String manufacturerSpecialty, String componentSpecialty,
                          int distributionCapacity, int distributionWindow,
                          double manufacturerBonus, double componentBonus) {
        this.publisherId = publisherId;
        this.manufacturerSpecialty = manufacturerSpecialty;
        this.componentSpecialty = componentSpecialty;
        this.distributionCapacity = distributionCapacity;
        this.distributionWindow = distributionWindow;
        this.manufacturerBonus = manufacturerBonus;
        this.componentBonus = componentBonus;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public String getManufacturerSpecialty() {
        return manufacturerSpecialty;
    }

    public String getComponentSpecialty() {
        return componentSpecialty;
    }

    public int getDistributionCapacity() {
        return distributionCapacity;
    }

    public int getDistributionWindow() {
        return distributionWindow;
    }

    public double getManufacturerBonus() {
        return manufacturerBonus;
    }

    public double getComponentBonus() {
        return componentBonus;
    }
}
