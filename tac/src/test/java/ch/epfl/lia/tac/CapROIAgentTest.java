/*
 * Plays the bidding agent through LocalGame on small games and checks the bundles it sends and the
 * target ROI behind them. game gives every test the same base game: one product north:tv with
 * profit 10, the advertiser's specialties north and tv, bonuses 0.5, capacity 500 over a window of
 * 5, 100 searches a day and a 10% conversion rate. RecordingAgent wraps the agent's sends to log
 * each bundle with the value of R at that moment. EmilAgentTest reuses game.
 */
package ch.epfl.lia.tac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.umich.eecs.tac.props.AdvertiserInfo;
import edu.umich.eecs.tac.props.BidBundle;
import edu.umich.eecs.tac.props.Product;
import edu.umich.eecs.tac.props.Query;
import edu.umich.eecs.tac.props.RetailCatalog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import se.sics.isl.transport.Transportable;
import se.sics.tasim.aw.LocalGame;
import se.sics.tasim.aw.Message;
import se.sics.tasim.props.SimulationStatus;

public class CapROIAgentTest {

    /** A game with one product, the advertiser's specialty, then the given lines. */
    static Properties game(String lines) throws IOException {
        Properties conf = new Properties();
        // Extra lines come after the base ones, and Properties.load keeps the last value read for
        // a key, so "days=4\n" replaces days=3.
        conf.load(new StringReader("days=3\npublisher=publisher\nproducts=north:tv:10\n"
            + "manufacturerSpecialty=north\ncomponentSpecialty=tv\nmanufacturerBonus=0.5\ncomponentBonus=0.5\n"
            + "distributionCapacity=500\ndistributionWindow=5\nsearches=100\nconversionRate=0.1\n" + lines));
        return conf;
    }

    /** Records each bundle that is sent and the target ROI it is sent with. */
    static class RecordingAgent extends CapROIAgent {
        final List<BidBundle> sent = new ArrayList<BidBundle>();
        /**
         * Entry i is the R in force when the i-th bundle went out; with a publisher set, one
         * bundle goes out per day, so index 2 is day 2.
         */
        final List<Double> sentR = new ArrayList<Double>();

        @Override
        protected void sendMessage(String receiver, Transportable content) {
            sent.add((BidBundle) content);
            sentR.add(R);
            // Passing the bundle on lets LocalGame still store it; without this call play would
            // list null for every day.
            super.sendMessage(receiver, content);
        }
    }

    @Test
    public void firstBundleBidsAShareOfEachQuerysValuePerClick() throws IOException {
        List<BidBundle> bundles = new LocalGame(new CapROIAgent()).play(game(""));

        assertEquals(3, bundles.size());
        BidBundle first = bundles.get(0);
        // Expected values per click: profit 10 × conversion 0.1, times 1 + 0.5 / 3 ≈ 1.1667 for
        // queries without a component and times 1.5 with the specialty component; the first bids
        // are 0.28 of these, e.g. 0.28 × 1.5 = 0.42.
        double noComponent = 10 * 0.1 * (1 + 0.5 / 3);
        double specialtyComponent = 10 * 0.1 * 1.5;
        assertEquals(0.28 * noComponent, first.getBid(new Query(null, null)), 1e-9);
        assertEquals(0.28 * noComponent, first.getBid(new Query("north", null)), 1e-9);
        assertEquals(0.28 * specialtyComponent, first.getBid(new Query(null, "tv")), 1e-9);
        assertEquals(0.28 * specialtyComponent, first.getBid(new Query("north", "tv")), 1e-9);
        assertEquals(new Product("north", "tv"), first.getAd(new Query("north", "tv")).getProduct());
        assertNull(first.getAd(new Query("north", null)).getProduct());
        assertEquals(1500, first.getCampaignDailySpendLimit(), 0);
        // LocalGame stores null for a day with no bundle, so this checks that the agent bid on all
        // three days.
        for (BidBundle bundle : bundles) {
            assertNotNull(bundle);
        }
    }

    @Test
    public void targetRoiRisesUnderCapacityAndFallsOverItToItsFloor() throws IOException {
        // With 100 searches a bid of 0.42 gets round(100 × 0.42 / 1.42) = 30 clicks and 3 sales,
        // far below capacity 500, so R should climb above its start of 0.28.
        RecordingAgent under = new RecordingAgent();
        new LocalGame(under).play(game("days=4\n"));
        assertTrue(under.sentR.get(2) > 0.28);
        assertTrue(under.sentR.get(3) > under.sentR.get(2));

        RecordingAgent over = new RecordingAgent();
        // With 100000 searches the same bid gets 29577 clicks and about 2958 sales against a
        // capacity of 5, so R should drop and be held at 0.04 from index 4 on.
        new LocalGame(over).play(game("days=6\nsearches=100000\ndistributionCapacity=5\n"));
        assertTrue(over.sentR.get(2) < 0.28);
        assertEquals(0.04, over.sentR.get(4), 1e-12);
        assertEquals(0.04, over.sentR.get(5), 1e-12);
    }

    @Test
    public void noBundleIsSentWithoutAPublisher() throws IOException {
        // An empty publisher reaches the agent as a null publisher id.
        for (BidBundle bundle : new LocalGame(new CapROIAgent()).play(game("publisher=\n"))) {
            assertNull(bundle);
        }
    }

    @Test
    public void aStatusBeforeAnyReportBidsFromTheInitialValuesPerClick() {
        RecordingAgent agent = new RecordingAgent();
        // Built only because the constructor sets agent.game; without it sendMessage would call
        // messageSent on a null game.
        new LocalGame(agent);
        RetailCatalog catalog = new RetailCatalog();
        catalog.addProduct(new Product("north", "tv"), 10);
        // Messages go straight to the agent with no query or sales report before the status, so
        // the bid can come only from initial values: 0.28 × 10 × 0.1 × 1.5.
        agent.messageReceived(new Message(catalog));
        agent.messageReceived(new Message(new AdvertiserInfo("publisher", "north", "tv", 500, 5, 0.5, 0.5)));
        agent.messageReceived(new Message(new SimulationStatus()));

        assertEquals(1, agent.sent.size());
        assertEquals(0.28 * 10 * 0.1 * 1.5, agent.sent.get(0).getBid(new Query("north", "tv")), 1e-9);
    }

    @Test
    public void aSecondGameBidsAsAFreshAgentWould() throws IOException {
        CapROIAgent replayed = new CapROIAgent();
        new LocalGame(replayed).play(game("days=6\nsearches=100000\ndistributionCapacity=5\n"));
        // The first game drove R to its floor; equal bids here mean the agent drops that state
        // when a new game begins.
        List<BidBundle> second = new LocalGame(replayed).play(game("days=5\n"));
        List<BidBundle> fresh = new LocalGame(new CapROIAgent()).play(game("days=5\n"));

        for (int day = 0; day < 5; day++) {
            for (Query query : fresh.get(day)) {
                assertEquals(fresh.get(day).getBid(query), second.get(day).getBid(query), 1e-12);
            }
        }
    }
}
