// Stand-in for the game's agentware (not served by any registry): a message type with no members called.
package edu.umich.eecs.tac.props;

import se.sics.isl.transport.Transportable;

public class PublisherInfo implements Transportable {
}
