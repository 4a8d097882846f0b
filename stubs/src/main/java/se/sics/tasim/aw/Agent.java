// Stand-in for the game's agentware (not served by any registry): the base class of an agent that
// the game plays; here the game is LocalGame.
package se.sics.tasim.aw;

import se.sics.isl.transport.Transportable;

public abstract class Agent {

    /** The game that plays this agent, set by that game. */
    LocalGame game;

    protected abstract void messageReceived(Message message);

    protected abstract void simulationSetup();

    protected abstract void simulationFinished();

    /** Hands the content on to the game that is playing this agent. */
    protected void sendMessage(String receiver, Transportable content) {
        game.messageSent(receiver, content);
    }
}
