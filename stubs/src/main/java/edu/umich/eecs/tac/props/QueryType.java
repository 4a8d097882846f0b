// Stand-in for the game's agentware (not served by any registry): how many fields a query sets.
package edu.umich.eecs.tac.props;

public enum QueryType {
    FOCUS_LEVEL_ZERO, FOCUS_LEVEL_ONE, FOCUS_LEVEL_TWO
}
