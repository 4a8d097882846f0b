/*
 * Bids in a sponsored-search ad auction game: messageReceived routes each server message to a
 * handler that stores it or updates per-query estimates, and each SimulationStatus triggers one
 * bid bundle for the publisher. The retail catalog builds the query space, and AdvertiserInfo then
 * seeds a conversion-rate and a revenue-per-conversion estimate for each query, so the catalog
 * must be handled first. Sales and query reports refine those estimates by exponential averaging.
 * While fewer than two query reports are stored, bids come from initBids; after that, the bundle
 * at index day-2 of bidHistory is copied with one query's bid scaled up or down, depending on
 * whether the latest sales stayed under a capacity threshold.
 */
package ch.epfl.lia.tac;

import edu.umich.eecs.tac.props.Ad;
import edu.umich.eecs.tac.props.AdvertiserInfo;
import edu.umich.eecs.tac.props.BidBundle;
import edu.umich.eecs.tac.props.Product;
import edu.umich.eecs.tac.props.PublisherInfo;
import edu.umich.eecs.tac.props.Query;
import edu.umich.eecs.tac.props.QueryReport;
import edu.umich.eecs.tac.props.RetailCatalog;
import edu.umich.eecs.tac.props.SalesReport;
import edu.umich.eecs.tac.props.SlotInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import se.sics.isl.transport.Transportable;
import se.sics.tasim.aw.Agent;
import se.sics.tasim.aw.Message;
import se.sics.tasim.props.SimulationStatus;
import se.sics.tasim.props.StartInfo;

public class EmilAgent extends Agent {

    // internal agent state:
    private StartInfo startInfo;

    // database of game state
    protected SlotInfo slotInfo;
    protected RetailCatalog retailCatalog;
    protected AdvertiserInfo advertiserInfo;
    protected PublisherInfo publisherInfo;
    protected ArrayList<SalesReport> salesReports;
    protected ArrayList<QueryReport> queryReports;
    /**
     * LinkedHashSet keeps insertion order, so every loop over queries, including the tie-breaking
     * in the best and worst searches, follows catalog order with the empty query first.
     */
    protected Set<Query> querySpace;

    /**
     * Orders by profit ascending, so after sorting the lowest-profit query comes first.
     */
    class QueryProfitComparator implements Comparator<QueryProfit> {

        @Override
        public int compare(QueryProfit o1, QueryProfit o2) {

            return (o1.profit).compareTo(o2.profit);
        }
    }

    // agent parameters
    protected double USP = 10.0;
    protected double MSB = 0.4;
    protected double CSB = 0.6;
    /**
     * Multiplies the per-day share of distribution capacity that decides whether sendBidAndAds
     * raises a bid or lowers one.
     */
    protected double capRatio = 1.2;
    /**
     * Weight of each new observation in the exponential averages of both estimate maps; 0.2 keeps
     * 80% of the old estimate.
     */
    protected double CR_ALPHA = 0.2;
    /**
     * Multiplies the best query's bid or divides the worst query's; it is reset to this starting
     * value in simulationFinished.
     */
    protected double BID_UPDATE_COEFF = 1.4;

    protected ArrayList<BidBundle> bidHistory;
    /**
     * Every query in querySpace needs an entry in both maps before reports or bids read them,
     * because the get results are unboxed directly.
     */
    protected HashMap<Query, Double> conversionRate;
    protected HashMap<Query, Double> conversionRevenue;

    public EmilAgent() {
        salesReports = new ArrayList<SalesReport>();
        queryReports = new ArrayList<QueryReport>();
        querySpace = new LinkedHashSet<Query>();

        bidHistory = new ArrayList<BidBundle>();
        conversionRate = new HashMap<Query, Double>();
        conversionRevenue = new HashMap<Query, Double>();
    }

    /**
     * handle a message from the game server
     */
    protected void messageReceived(Message message) {
        // Content of any other type is ignored.
        final Transportable content = message.getContent();

        if (content instanceof QueryReport) {
            handleQueryReport((QueryReport) content);

        } else if (content instanceof SalesReport) {
            handleSalesReport((SalesReport) content);

        } else if (content instanceof SimulationStatus) {
            handleSimulationStatus((SimulationStatus) content);

        } else if (content instanceof PublisherInfo) {
            handlePublisherInfo((PublisherInfo) content);

        } else if (content instanceof SlotInfo) {
            handleSlotInfo((SlotInfo) content);

        } else if (content instanceof RetailCatalog) {
            handleRetailCatalog((RetailCatalog) content);

        } else if (content instanceof AdvertiserInfo) {
            handleAdvertiserInfo((AdvertiserInfo) content);

        } else if (content instanceof StartInfo) {
            handleStartInfo((StartInfo) content);
        }
    }

    /**
     * send bids and ads to the publisher
     */
    protected void sendBidAndAds() {
        // Days are counted by stored query reports, so on day 0 and day 1 the initial specialty
        // bids are sent, and from day 2 on bids are adjusted from history.
        final int day = queryReports.size();
        String publisherAddress = advertiserInfo.getPublisherId();

        BidBundle bidBundle;

        if (day > 1) {
            bidBundle = new BidBundle();
            // Reading index day-2 requires that bidHistory holds at least day-1 bundles, while qr
            // and sr are the newest reports.
            final BidBundle pastBids = bidHistory.get(day - 2);
            final QueryReport qr = queryReports.get(day - 1);
            final SalesReport sr = salesReports.get(day - 1);
            final ArrayList<QueryProfit> queryProfits = new ArrayList<QueryProfit>();

            for (Query query : querySpace) {
                // Profit is the revenue-per-conversion estimate minus the previous bid, e.g. 11 -
                // 1.5 = 9.5; the list is then sorted ascending.
                double profit = conversionRevenue.get(query).doubleValue() - pastBids.getBid(query);
                queryProfits.add(new QueryProfit(query, profit));
            }

            Collections.sort(queryProfits, new QueryProfitComparator());

            // case 1
            final int ts = totalSales(sr);

            // Example: capacity 400 over a window of 5 gives 1.2 × 400 / 5 = 96, so 80 conversions
            // raise a bid and 100 lower one.
            if (ts < capRatio * advertiserInfo.getDistributionCapacity() / advertiserInfo.getDistributionWindow()) {

                // find the best query
                Query bestQ = null;
                Query secBestQ = null;

                // The bestQ == null test takes the first query whatever its profit, so bestQ ends
                // as the highest-profit query, with ties keeping the earlier one.
                double bestProfit = 0.01;
                double secBestProfit = 0.0;

                for (Query query : querySpace) {
                    double profit = conversionRevenue.get(query).doubleValue() - pastBids.getBid(query);
                    if ((profit > bestProfit) || (bestQ == null)) {
                        secBestQ = bestQ;
                        secBestProfit = bestProfit;
                        bestQ = query;
                        bestProfit = profit;
                    }
                }

                System.out.println("Day " + day + ", best query " + bestQ.toString());

                // set the new bids
                for (Query query : querySpace) {

                    double bid = pastBids.getBid(query);

                    // Identity comparison works because bestQ is an element taken from the same
                    // querySpace.
                    if (query == bestQ) {
                        bid *= BID_UPDATE_COEFF;
                    }

                    Ad ad = pastBids.getAd(query);
                    double spendLimit = Double.NaN;

                    bidBundle.setBid(query, bid);
                    bidBundle.setAd(query, ad);
                    bidBundle.setDailyLimit(query, spendLimit);
                }

            } else {

                // find the worst query

                Query worstQ = null;
                Query secWorstQ = null;

                double worstProfit = 0.0;
                double secWorstProfit = 0.0;

                for (Query query : querySpace) {
                    double profit = conversionRevenue.get(query).doubleValue() - pastBids.getBid(query);
                    // Only queries bid above 0.06 that got impressions yesterday qualify, so a bid
                    // at or below 0.06, including initBids' 0.05 floor, is never lowered here; if
                    // none qualifies, worstQ stays null and every bid is copied unchanged.
                    if ((pastBids.getBid(query) > 0.06) && (qr.getImpressions(query) > 0)
                        && ((profit < worstProfit) || (worstQ == null))) {
                        secWorstQ = worstQ;
                        secWorstProfit = worstProfit;
                        worstQ = query;
                        worstProfit = profit;
                    }
                }

                System.out.println("Day " + day + ", worst query " + worstQ);

                // set the new bids
                for (Query query : querySpace) {

                    double bid = pastBids.getBid(query);

                    if (query == worstQ) {
                        // Example: with the coefficient at 1.4, a bid of 0.84 becomes 0.6.
                        bid /= BID_UPDATE_COEFF;
                    }

                    Ad ad = pastBids.getAd(query);
                    double spendLimit = Double.NaN;

                    bidBundle.setBid(query, bid);
                    bidBundle.setAd(query, ad);
                    bidBundle.setDailyLimit(query, spendLimit);
                }
            }

            double campaignSpendLimit = Double.NaN;
            bidBundle.setCampaignDailySpendLimit(campaignSpendLimit);

        } else {
            bidBundle = initBids();
        }

        // The bundle is recorded even without a publisher address, so the index day-2 lookup keeps
        // counting every send.
        bidHistory.add(bidBundle);

        // Decays after every send, including the first. From 1.4 at each game's start it falls below
        // 1 after about 84 sends (1.4 × 0.996^84 ≈ 1.0), and from then on the best query's bid is
        // lowered and the worst query's bid is raised.
        BID_UPDATE_COEFF *= 0.996;

        if (publisherAddress != null) {
            sendMessage(publisherAddress, bidBundle);
        }
    }

    /**
     * process the query report
     */
    protected void handleQueryReport(QueryReport queryReport) {

        queryReports.add(queryReport);

        // Assumes at least one sales report is stored; this query report is paired with the most
        // recent one.
        SalesReport salesReport = salesReports.get(salesReports.size() - 1);

        for (Query q : querySpace) {
            if (queryReport.getClicks(q) > 0) {

                final double cr = conversionRate.get(q).doubleValue();
                // Example: 3 conversions over 10 clicks give 0.3, and an old rate of 0.2 becomes
                // 0.8 × 0.2 + 0.2 × 0.3 = 0.22.
                final double new_cr = (double) salesReport.getConversions(q) / queryReport.getClicks(q);

                conversionRate.put(q, (1 - CR_ALPHA) * cr + CR_ALPHA * new_cr);
            }
        }
    }

    /**
     * process the sales report
     */
    protected void handleSalesReport(SalesReport salesReport) {
        salesReports.add(salesReport);

        for (Query q : querySpace) {
            if (salesReport.getConversions(q) > 0) {

                final double cr = conversionRevenue.get(q).doubleValue();
                // Example: revenue 30 over 2 conversions gives 15, and an old estimate of 10
                // becomes 0.8 × 10 + 0.2 × 15 = 11.
                final double new_cr = salesReport.getRevenue(q) / salesReport.getConversions(q);

                conversionRevenue.put(q, (1 - CR_ALPHA) * cr + CR_ALPHA * new_cr);
            }
        }
    }

    /**
     * handle simulation status
     */
    protected void handleSimulationStatus(SimulationStatus simulationStatus) {
        sendBidAndAds();
    }

    /**
     * handle publisher info
     */
    protected void handlePublisherInfo(PublisherInfo publisherInfo) {
        this.publisherInfo = publisherInfo;
    }

    /**
     * handle slot info
     */
    protected void handleSlotInfo(SlotInfo slotInfo) {
        this.slotInfo = slotInfo;
    }

    /**
     * handle retail catalog
     */
    @SuppressWarnings("unchecked")
    protected void handleRetailCatalog(RetailCatalog retailCatalog) {
        this.retailCatalog = retailCatalog;

        // The empty query is added only when the catalog has products.
        if (retailCatalog.size() > 0) {
            querySpace.add(new Query(null, null));
        }

        // fill the query space
        for (Product product : retailCatalog) {
            // Each product adds a manufacturer-only, a component-only and a combined query; the
            // set drops duplicates, so products sharing a manufacturer yield one manufacturer-only
            // query.
            querySpace.add(new Query(product.getManufacturer(), null));
            querySpace.add(new Query(null, product.getComponent()));
            querySpace.add(new Query(product.getManufacturer(), product.getComponent()));
        }
    }

    /**
     * handle game setup
     */
    protected void handleAdvertiserInfo(AdvertiserInfo advertiserInfo) {
        this.advertiserInfo = advertiserInfo;
        // Both initializers iterate querySpace, so a catalog not yet handled leaves both maps
        // without entries.
        initConversionRates();
        initConversionRevenue();
    }

    /**
     * handle game start
     */
    protected void handleStartInfo(StartInfo startInfo) {
        this.startInfo = startInfo;
    }

    /**
     * define the start action
     */
    protected void simulationSetup() {
        // hook: extending agents can use this for setup actions
    }

    /**
     * define the stop action
     */
    protected void simulationFinished() {
        // clear saved reports
        salesReports.clear();
        queryReports.clear();
        // The two estimate maps are kept; the next AdvertiserInfo overwrites the entry of each
        // query then in the query space.
        querySpace.clear();
        // and this game's bid history and bid update coefficient
        bidHistory.clear();
        BID_UPDATE_COEFF = 1.4;
    }

    /**
     * initialize the conversion rates
     */
    private void initConversionRates() {

        // go through the query space and fill the conversion rates
        for (Query query : querySpace) {
            // Baseline by specificity: 0.1 for the empty query, 0.2 when one field is set, 0.3
            // when both are.
            double convProb = 0.1;

            if ((query.getComponent() != null) && (query.getManufacturer() != null)) {
                convProb = 0.3;
            } else if ((query.getComponent() != null) || (query.getManufacturer() != null)) {
                convProb = 0.2;
            }

            // A query naming the component specialty gets the full boost, e.g. eta(0.2, 1.5) = 0.3
            // / 1.1 ≈ 0.273; queries naming another component keep the baseline.
            if ((query.getComponent() != null) && (advertiserInfo.getComponentSpecialty().equals(query.getComponent()))) {
                convProb = eta(convProb, 1d + advertiserInfo.getComponentBonus());
            } else {
                if (query.getComponent() == null) {
                    // Queries without a component blend a third of the boosted rate with two
                    // thirds of the baseline, e.g. 0.1 with bonus 0.5 gives (1/3) × 0.143 + (2/3)
                    // × 0.1 ≈ 0.114.
                    convProb = (1d / 3d) * eta(convProb, 1d + advertiserInfo.getComponentBonus()) + (2d / 3d) * convProb;
                }
            }

            conversionRate.put(query, convProb);
        }
    }

    /**
     * initialize the profits
     */
    private void initConversionRevenue() {

        // go through the query space and fill the profits
        for (Query query : querySpace) {

            // Example with bonus 0.5: manufacturer specialty gives 15, no manufacturer gives 10 ×
            // (1 + 0.5 / 3) ≈ 11.67, any other manufacturer keeps 10.
            double profit = USP;

            if ((query.getManufacturer() != null) &&
                (advertiserInfo.getManufacturerSpecialty().equals(query.getManufacturer()))) {

                profit *= (1d + advertiserInfo.getManufacturerBonus());

            } else {
                if (query.getManufacturer() == null) {
                    profit *= (1d + advertiserInfo.getManufacturerBonus() / 3d);
                }
            }

            conversionRevenue.put(query, profit);
        }
    }

    /**
     * compute the total number of conversions
     */
    private int totalSales(SalesReport aSalesReport) {
        int retVal = 0;

        for (Query query : querySpace) {
            // Only conversions on queries in the query space are counted.
            retVal += aSalesReport.getConversions(query);
        }

        return retVal;
    }

    /**
     * init the bids based on the specialty
     */
    private BidBundle initBids() {
        BidBundle bidBundle = new BidBundle();

        // the query matching both specialties is taken as the best revenue
        Query bestRevenueQuery = new Query(advertiserInfo.getManufacturerSpecialty(),
            advertiserInfo.getComponentSpecialty());
        // The revenue estimate of the query naming both specialties is looked up in the map, so
        // that query must be in the query space.
        double bestRevenue = conversionRevenue.get(bestRevenueQuery).doubleValue();

        for (Query query : querySpace) {

            // Example with bonus 0.5: bestRevenue 15 sets a cutoff of 11.25, so a query with
            // revenue 15 and rate 0.391 bids 0.391 × 3.75 ≈ 1.47, while a query with revenue 10
            // falls to the 0.05 floor.
            double bid = Math.max(conversionRate.get(query).doubleValue() *
                                  (conversionRevenue.get(query).doubleValue() - 0.75d * bestRevenue), 0.05d);

            Ad ad;

            // A targeted ad naming the query's own fields, one of which may be null, is used when
            // either field matches a specialty; every other query gets a generic ad.
            if (((query.getManufacturer() != null) &&
                 (query.getManufacturer().equals(advertiserInfo.getManufacturerSpecialty()))) ||
                ((query.getComponent() != null) &&
                 (query.getComponent().equals(advertiserInfo.getComponentSpecialty())))) {

                ad = new Ad(new Product(query.getManufacturer(), query.getComponent()));

            } else {
                ad = new Ad();
            }

            bidBundle.setBid(query, bid);
            bidBundle.setAd(query, ad);
            bidBundle.setDailyLimit(query, Double.NaN);
        }

        return bidBundle;
    }

    /**
     * eta function
     */
    private double eta(double aProb, double aModifier) {
        // Example: p = 0.3 and m = 1.5 give 0.45 / 1.15 ≈ 0.391; m = 1 returns p unchanged.
        return ((aProb * aModifier) / (aProb * aModifier + (1 - aProb)));
    }

    /**
     * Pairs a query with its profit for sorting; profit is boxed so the comparator can call
     * Double.compareTo.
     */
    class QueryProfit {

        Query query;
        Double profit;

        QueryProfit(Query aQuery, double aProfit) {
            this.query = aQuery;
            this.profit = aProfit;
        }
    }
}
