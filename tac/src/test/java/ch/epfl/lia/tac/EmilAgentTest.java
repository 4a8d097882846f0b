/*
 * Plays EmilAgent through LocalGame on CapROIAgentTest's base game and checks its bids day by day.
 * The four query constants cover each focus level. COEFF = 1.4 × 0.996 ≈ 1.3944 is the factor by
 * which the tests expect one chosen query's bid to be multiplied (under capacity) or divided (over
 * it) from one day to the next, while every other bid stays unchanged.
 */
package ch.epfl.lia.tac;

import static ch.epfl.lia.tac.CapROIAgentTest.game;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import edu.umich.eecs.tac.props.BidBundle;
import edu.umich.eecs.tac.props.Product;
import edu.umich.eecs.tac.props.Query;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

import se.sics.tasim.aw.LocalGame;

public class EmilAgentTest {

    private static final Query ANY = new Query(null, null);
    private static final Query NORTH = new Query("north", null);
    private static final Query TV = new Query(null, "tv");
    private static final Query NORTH_TV = new Query("north", "tv");
    private static final double COEFF = 1.4 * 0.996;

    @Test
    public void initialBidsFromSpecialtiesThenTheBestQueryRisesUnderCapacity() throws IOException {
        List<BidBundle> bundles = new LocalGame(new EmilAgent()).play(game(""));

        // Revenues 15 with the specialty manufacturer, 10 × (1 + 0.5 / 3) with none; best 15.
        BidBundle first = bundles.get(0);
        assertEquals(0.05, first.getBid(ANY), 1e-9);
        double northRate = (0.3 / 1.1) / 3 + 0.2 * 2 / 3;
        // Traced: northRate ≈ 0.0909 + 0.1333 = 0.2242, so the bid is about 0.2242 × 3.75 ≈ 0.841;
        // likewise TV ≈ 0.2727 × 0.4167 ≈ 0.114 and NORTH_TV ≈ 0.3913 × 3.75 ≈ 1.467.
        assertEquals(northRate * (15 - 11.25), first.getBid(NORTH), 1e-9);
        assertEquals(0.3 / 1.1 * (10 * (1 + 0.5 / 3) - 11.25), first.getBid(TV), 1e-9);
        assertEquals(0.45 / 1.15 * (15 - 11.25), first.getBid(NORTH_TV), 1e-9);
        assertNull(first.getAd(ANY).getProduct());
        assertEquals(new Product("north", null), first.getAd(NORTH).getProduct());

        // 13 sales are under 1.2 × 500 / 5; (north,null) has the best revenue less bid.
        BidBundle second = bundles.get(1);
        // About 0.841 × 1.3944 ≈ 1.173; only the one chosen query moves in a day.
        assertEquals(first.getBid(NORTH) * COEFF, second.getBid(NORTH), 1e-9);
        for (Query query : new Query[] {ANY, TV, NORTH_TV}) {
            assertEquals(first.getBid(query), second.getBid(query), 1e-12);
        }
    }

    @Test
    public void overCapacityTheWorstQueryWithImpressionsFalls() throws IOException {
        // Capacity 5 puts the 13 sales of day one over the limit, so a bid has to fall rather than
        // rise.
        List<BidBundle> bundles = new LocalGame(new EmilAgent()).play(game("distributionCapacity=5\n"));

        BidBundle first = bundles.get(0);
        BidBundle second = bundles.get(1);
        // (null,null), bid at 0.06 or less, can't be chosen; of the rest (null,tv) has the lowest revenue
        // less bid.
        assertEquals(first.getBid(TV) / COEFF, second.getBid(TV), 1e-9);
        for (Query query : new Query[] {ANY, NORTH, NORTH_TV}) {
            assertEquals(first.getBid(query), second.getBid(query), 1e-12);
        }
    }

    @Test
    public void noBundleIsSentWithoutAPublisher() throws IOException {
        for (BidBundle bundle : new LocalGame(new EmilAgent()).play(game("publisher=\n"))) {
            assertNull(bundle);
        }
    }

    @Test
    public void aSecondGameBidsAsAFreshAgentWould() throws IOException {
        EmilAgent replayed = new EmilAgent();
        // The first game lowered a bid; matching a fresh agent shows the lowered bid is not
        // carried into the next game.
        new LocalGame(replayed).play(game("distributionCapacity=5\n"));
        List<BidBundle> second = new LocalGame(replayed).play(game(""));
        List<BidBundle> fresh = new LocalGame(new EmilAgent()).play(game(""));

        for (int day = 0; day < 3; day++) {
            for (Query query : fresh.get(day)) {
                assertEquals(fresh.get(day).getBid(query), second.get(day).getBid(query), 1e-12);
            }
        }
    }
}
