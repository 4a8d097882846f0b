// Stand-in for the game's server and the agentware's host, not the real game: it creates the agent
// whose class is named, reads one game from a Java properties file and plays it on this machine,
// day by day, printing each bid bundle that the agent sends. Its reports follow plain rules
// computed from the agent's own bids (see the README).
package se.sics.tasim.aw;

import edu.umich.eecs.tac.props.AdvertiserInfo;
import edu.umich.eecs.tac.props.BidBundle;
import edu.umich.eecs.tac.props.Product;
import edu.umich.eecs.tac.props.PublisherInfo;
import edu.umich.eecs.tac.props.Query;
import edu.umich.eecs.tac.props.QueryReport;
import edu.umich.eecs.tac.props.RetailCatalog;
import edu.umich.eecs.tac.props.SalesReport;
import edu.umich.eecs.tac.props.SlotInfo;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import se.sics.isl.transport.Transportable;
import se.sics.tasim.props.SimulationStatus;
import se.sics.tasim.props.StartInfo;

public class LocalGame {

    private final Agent agent;
    private int day;
    private BidBundle sent;

    /** Usage: LocalGame AGENT_CLASS GAME_CONF */
    public static void main(String[] args) throws Exception {
        Properties conf = new Properties();
        try (Reader reader = new FileReader(args[1])) {
            conf.load(reader);
        }
        new LocalGame((Agent) Class.forName(args[0]).getDeclaredConstructor().newInstance()).play(conf);
    }

    public LocalGame(Agent agent) {
        this.agent = agent;
        agent.game = this;
    }

    /** Plays one game; returns the bundle that the agent sent each day, null where none came. */
    public List<BidBundle> play(Properties conf) {
        RetailCatalog catalog = new RetailCatalog();
        for (String product : conf.getProperty("products").trim().split("\\s+")) {
            String[] fields = product.split(":");
            catalog.addProduct(new Product(fields[0], fields[1]), Double.parseDouble(fields[2]));
        }
        String publisher = conf.getProperty("publisher", "").trim();
        AdvertiserInfo advertiserInfo = new AdvertiserInfo(publisher.isEmpty() ? null : publisher,
            conf.getProperty("manufacturerSpecialty"), conf.getProperty("componentSpecialty"),
            Integer.parseInt(conf.getProperty("distributionCapacity")),
            Integer.parseInt(conf.getProperty("distributionWindow")),
            Double.parseDouble(conf.getProperty("manufacturerBonus")),
            Double.parseDouble(conf.getProperty("componentBonus")));
        int days = Integer.parseInt(conf.getProperty("days"));
        int searches = Integer.parseInt(conf.getProperty("searches"));
        double conversionRate = Double.parseDouble(conf.getProperty("conversionRate"));

        agent.simulationSetup();
        send(new StartInfo());
        send(new SlotInfo());
        send(catalog);
        send(advertiserInfo);
        send(new PublisherInfo());

        List<BidBundle> bundles = new ArrayList<BidBundle>();
        BidBundle previous = new BidBundle();
        for (day = 0; day < days; day++) {
            SalesReport salesReport = new SalesReport();
            QueryReport queryReport = new QueryReport();
            for (Query query : previous) {
                double bid = previous.getBid(query);
                int clicks = (int) Math.round(searches * bid / (bid + 1));
                int conversions = (int) Math.round(clicks * conversionRate);
                queryReport.addQuery(query, searches, clicks);
                salesReport.addQuery(query, conversions, conversions * salesProfit(catalog, query));
            }
            send(salesReport);
            send(queryReport);
            sent = null;
            send(new SimulationStatus());
            bundles.add(sent);
            previous = sent == null ? new BidBundle() : sent;
        }
        agent.simulationFinished();
        return bundles;
    }

    /** Takes and prints the bid bundle that the agent sends. */
    void messageSent(String receiver, Transportable content) {
        sent = (BidBundle) content;
        System.out.println("Bid bundle of day " + day + " to " + receiver + ":");
        for (Query query : sent) {
            System.out.println("  " + query + " bid " + sent.getBid(query) + ", " + sent.getAd(query)
                + ", daily limit " + sent.getDailyLimit(query));
        }
        System.out.println("  campaign daily limit " + sent.getCampaignDailySpendLimit());
    }

    private void send(Transportable content) {
        agent.messageReceived(new Message(content));
    }

    /** The sales profit of the first catalog product that the query matches; a null field matches any. */
    private static double salesProfit(RetailCatalog catalog, Query query) {
        for (Product product : catalog) {
            if ((query.getManufacturer() == null || query.getManufacturer().equals(product.getManufacturer()))
                && (query.getComponent() == null || query.getComponent().equals(product.getComponent()))) {
                return catalog.getSalesProfit(product);
            }
        }
        return 0;
    }
}
