// Stand-in for the game's agentware (not served by any registry): a message that the game sends an agent.
package se.sics.tasim.aw;

import se.sics.isl.transport.Transportable;

public class Message {

    private final Transportable content;

    public Message(Transportable content) {
        this.content = content;
    }

    public Transportable getContent() {
        return content;
    }
}
