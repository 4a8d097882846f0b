// Stand-in for the game's agentware (not served by any registry): a message type with no members called.
package se.sics.tasim.props;

import se.sics.isl.transport.Transportable;

public class SimulationStatus implements Transportable {
}
