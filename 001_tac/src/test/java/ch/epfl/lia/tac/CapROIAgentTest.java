package ch.epfl.lia.tac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.umich.eecs.tac.props.BidBundle;
import edu.umich.eecs.tac.props.Product;
import edu.umich.eecs.tac.props.Query;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import se.sics.tasim.aw.LocalGame;

public class CapROIAgentTest {

    /** A game with one product, the advertiser's specialty, then the given lines. */
    static Properties game(String lines) throws IOException {
        Properties conf = new Properties();
        conf.load(new StringReader("days=3\npublisher=publisher\nproducts=north:tv:10\n"
            + "manufacturerSpecialty=north\ncomponentSpecialty=tv\nmanufacturerBonus=0.5\ncomponentBonus=0.5\n"
            + "distributionCapacity=500\ndistributionWindow=5\nsearches=100\nconversionRate=0.1\n" + lines));
        return conf;
    }

    @Test
    public void firstBundleBidsAShareOfEachQuerysValuePerClick() throws IOException {
        List<BidBundle> bundles = new LocalGame(new CapROIAgent()).play(game(""));

        assertEquals(3, bundles.size());
        BidBundle first = bundles.get(0);
        double noComponent = 10 * 0.1 * (1 + 0.5 / 3);
        double specialtyComponent = 10 * 0.1 * 1.5;
        assertEquals(0.28 * noComponent, first.getBid(new Query(null, null)), 1e-9);
        assertEquals(0.28 * noComponent, first.getBid(new Query("north", null)), 1e-9);
        assertEquals(0.28 * specialtyComponent, first.getBid(new Query(null, "tv")), 1e-9);
        assertEquals(0.28 * specialtyComponent, first.getBid(new Query("north", "tv")), 1e-9);
        assertEquals(new Product("north", "tv"), first.getAd(new Query("north", "tv")).getProduct());
        assertNull(first.getAd(new Query("north", null)).getProduct());
        assertEquals(1500, first.getCampaignDailySpendLimit(), 0);
        for (BidBundle bundle : bundles) {
            assertNotNull(bundle);
        }
    }

    @Test
    public void targetRoiRisesUnderCapacityAndFallsOverItToItsFloor() throws IOException {
        CapROIAgent under = new CapROIAgent();
        new LocalGame(under).play(game("days=4\n"));
        assertTrue(under.R_history.get(2) > 0.28);
        assertTrue(under.R_history.get(3) > under.R_history.get(2));

        CapROIAgent over = new CapROIAgent();
        new LocalGame(over).play(game("days=6\nsearches=100000\ndistributionCapacity=5\n"));
        assertTrue(over.R_history.get(2) < 0.28);
        assertEquals(0.04, over.R_history.get(4), 1e-12);
        assertEquals(0.04, over.R, 1e-12);
    }

    @Test
    public void noBundleIsSentWithoutAPublisher() throws IOException {
        for (BidBundle bundle : new LocalGame(new CapROIAgent()).play(game("publisher=\n"))) {
            assertNull(bundle);
        }
    }
}
