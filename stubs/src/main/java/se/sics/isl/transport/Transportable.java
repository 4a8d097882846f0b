// Stand-in for the game's agentware (not served by any registry): the type of a message's content.
package se.sics.isl.transport;

public interface Transportable {
}
