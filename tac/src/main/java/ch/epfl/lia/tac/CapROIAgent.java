package ch.epfl.lia.tac;

import edu.umich.eecs.tac.props.Ad;
import edu.umich.eecs.tac.props.AdvertiserInfo;
import edu.umich.eecs.tac.props.BidBundle;
import edu.umich.eecs.tac.props.Product;
import edu.umich.eecs.tac.props.PublisherInfo;
import edu.umich.eecs.tac.props.Query;
import edu.umich.eecs.tac.props.QueryReport;
import edu.umich.eecs.tac.props.QueryType;
import edu.umich.eecs.tac.props.RetailCatalog;
import edu.umich.eecs.tac.props.SalesReport;
import edu.umich.eecs.tac.props.SlotInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import se.sics.isl.transport.Transportable;
import se.sics.tasim.aw.Agent;
import se.sics.tasim.aw.Message;
import se.sics.tasim.props.SimulationStatus;
import se.sics.tasim.props.StartInfo;

/**
 * Capacity constrained ROI agent.
 */

public class CapROIAgent extends Agent {

	private StartInfo startInfo;
	protected SlotInfo slotInfo;
	protected RetailCatalog retailCatalog;
	protected AdvertiserInfo advertiserInfo;
	protected PublisherInfo publisherInfo;
	protected ArrayList<SalesReport> salesReports;
	protected ArrayList<QueryReport> queryReports;
	protected Set<Query> querySpace;
	protected HashMap<Query, Double> valuePerClick;
	
	protected double R;
	protected ArrayList<Double> R_history;
	
	private double NEW_VALUE_WEIGHT = 0.2;
	private double ROI_UPDATE_EPSILON = 0.002;
	private double ROI_UPDATE_WEIGHT = 0.5;
	private double PROFIT_WEIGHT_EPSILON = 0.02;
	private double MAX_ROI = 0.9;
	private double MIN_ROI = 0.04;
	private double REQUIRED_CAPACITY_USE = 1.18;
	private double CAMPAIGN_SPEND_LIMIT = 1500;
	
	protected int capacity;
	
	public CapROIAgent() {
		// set initial R
		R = .28;
		
		salesReports = new ArrayList<SalesReport>();
		queryReports = new ArrayList<QueryReport>();
		querySpace = new LinkedHashSet<Query>();
		valuePerClick = new HashMap<Query, Double>();
		R_history= new ArrayList<Double>();

	}

	/**
	 * Dispatches each received message to the handler for its content type.
	 */
	protected void messageReceived(Message message) {
		Transportable content = message.getContent();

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
	 * Updates the target ROI and the values per click from the latest reports,
	 * computes a bid and ad for every query and sends the bid bundle to the
	 * publisher.
	 */
	protected void sendBidAndAds() 
	{
		   
		BidBundle bidBundle = new BidBundle();
		String publisherAddress = advertiserInfo.getPublisherId();
		// Both lists are indexed by the same day count, so they must grow together. Before the first
		// reports, empty ones stand in: no sales, and the values per click stay as initialised.
		int day = queryReports.size() - 1;
		QueryReport qr = day >= 0 ? queryReports.get(day) : new QueryReport();
		SalesReport sr = day >= 0 ? salesReports.get(day) : new SalesReport();
		int sales = totalSales(sr);
				
		if (day-2 >= 0) {	
			// R_history holds one entry per call, so index day-2 is the R set two calls ago. The
			// exponent is 1.18 * capacity - sales, so selling under that target raises R and
			// selling over lowers it. Example: capacity 100 and sales 100 give 1.002^18, about
			// 1.037, so an old R of 0.28 becomes 0.290, capped at MAX_ROI and then averaged half
			// and half with the current R.
			R = ROI_UPDATE_WEIGHT * Math.min(MAX_ROI, (R_history.get(day-2) * Math.pow(1 + ROI_UPDATE_EPSILON, REQUIRED_CAPACITY_USE * capacity - sales))) + (1-ROI_UPDATE_WEIGHT) * R;
			// The floor is applied only after blending, because the cap inside the blend cannot
			// stop R from falling below MIN_ROI.
			R = Math.max(R, MIN_ROI);
			System.out.println("Day " + day + ", old R " + R_history.get(day-2));
		}
		System.out.println("Day " + (day + 2) + ", R " + R);
		
		System.out.println("Sales " + sales);
		System.out.println("Capacity " + capacity);
		System.out.println("R_history " + R_history.size());

		for (Query query: querySpace) {
			if (sr.getConversions(query) > 0) {
				// Exponential smoothing with weight 0.2, done only on days with conversions.
				// Example: an old value of 10 and a new revenue per click of 20 give 12.
				valuePerClick.put(query, NEW_VALUE_WEIGHT * (sr.getRevenue(query) / qr.getClicks(query)) + (1 - NEW_VALUE_WEIGHT) * valuePerClick.get(query));
			}
			System.out.println("VPC (" + query.getManufacturer() + "," + query.getComponent() + ") " + valuePerClick.get(query));

			// The exponent grows with value per click and with sales relative to the 1.18 *
			// capacity target. Example: a value per click of 2, sales of 118 and capacity 100 give
			// 1.02^2, about 1.04.
			double profitWeight = Math.pow(1 + PROFIT_WEIGHT_EPSILON, (valuePerClick.get(query) * sales / (capacity * REQUIRED_CAPACITY_USE)));
			// The bid is a fraction of value per click, and the fraction is kept within MIN_ROI
			// and MAX_ROI.
			double bid = Math.max(MIN_ROI, Math.min(MAX_ROI, R * profitWeight)) * valuePerClick.get(query);
			System.out.println("Profit weight (" + query.getManufacturer() + "," + query.getComponent() + ") " + profitWeight);
			
			Ad ad = null;

			if (query.getType() == QueryType.FOCUS_LEVEL_TWO) {
				ad = new Ad(new Product(query.getManufacturer(), query.getComponent()));
			}
			else {
				ad = new Ad();
			}
			
			double spendLimit = Double.NaN;
			
			bidBundle.addQuery(query, bid, ad);
			bidBundle.setDailyLimit(query, spendLimit);
		}
		
		double campaignSpendLimit = CAMPAIGN_SPEND_LIMIT;
		
		bidBundle.setCampaignDailySpendLimit(campaignSpendLimit);
		
		// This is appended after use, exactly once per call, which keeps the day-2 lookup aligned.
		R_history.add(R);
	
		if (publisherAddress != null) {
			sendMessage(publisherAddress, bidBundle);
		}
	}

	/**
	 * A <code>QueryReport</code> message contains a publisher query report.
	 * This method records the query report information.
	 */
	protected void handleQueryReport(QueryReport queryReport) {
		queryReports.add(queryReport);
	}

	/**
	 * A <code>SalesReport</code> message contains an advertiser sales report.
	 * This method records the sales report information as received.
	 */
	protected void handleSalesReport(SalesReport salesReport) {
		salesReports.add(salesReport);
	}

	/**
	 * A <code>SimulationStatus</code> message indicates that a simulation day
	 * has completed. This method calls the bidding routine, which computes the
	 * bids and sends the bid bundle.
	 */
	protected void handleSimulationStatus(SimulationStatus simulationStatus) {
		sendBidAndAds();
	}

	/**
	 * A <code>PublisherInfo</code> message contains publisher information.
	 * This method records the publisher information as received.
	 */
	protected void handlePublisherInfo(PublisherInfo publisherInfo) {
		this.publisherInfo = publisherInfo;
	}

	/**
	 * A <code>SlotInfo</code> message contains default slot information
	 * and the promoted slot information.  This method records the slot
	 * information as received.
	 */
	protected void handleSlotInfo(SlotInfo slotInfo) {
		this.slotInfo = slotInfo;
	}

	/**
	 * A <code>RetailCatalog</code> message contains the retail catalog
	 * information.  This method records the catalog information as
	 * received and builds the query space from it.
	 */
	protected void handleRetailCatalog(RetailCatalog retailCatalog) {	
		this.retailCatalog = retailCatalog;
		
		// populate query space
		if (retailCatalog.size() > 0) {
			// add empty query that matches all queries
			querySpace.add(new Query(null, null));
		}
		for (Product p : retailCatalog) {
			querySpace.add(new Query(p.getManufacturer(), null));
			querySpace.add(new Query(null, p.getComponent()));
			querySpace.add(new Query(p.getManufacturer(), p.getComponent()));
		}
	}

	/**
	 * An <code>AdvertiserInfo</code> message contains the advertiser
	 * information. This method records the advertiser information as
	 * received.
	 */
	protected void handleAdvertiserInfo(AdvertiserInfo advertiserInfo) {
		this.advertiserInfo = advertiserInfo;
		// Integer division truncates. Example: 500 over a window of 5 gives 100 per day.
		this.capacity = advertiserInfo.getDistributionCapacity() / advertiserInfo.getDistributionWindow();
		
		// This iterates querySpace and reads retailCatalog, so RetailCatalog must arrive before
		// AdvertiserInfo. Otherwise valuePerClick stays empty and unboxing its null values later
		// throws a NullPointerException.
		initValuesPerClick();
	}

	/**
	 * A <code>StartInfo</code> message contains information about the start of
	 * the simulation. This method records it as received.
	 */
	protected void handleStartInfo(StartInfo startInfo) {
		this.startInfo = startInfo;
	}

	protected void simulationSetup() { 
		
	}

	protected void simulationFinished() {
		// clear all sales and query reports
		salesReports.clear();
		queryReports.clear();
		querySpace.clear();
		// reset the target ROI for the next game
		R_history.clear();
		R = .28;
	}
	
	/**
	 * Returns the number of conversions in the given sales report,
	 * summed over all queries of the query space.
	 */
	
	private int totalSales (SalesReport aSalesReport){
		
			int retVal =0;
			
			for (Query query: querySpace) {
			
				retVal += aSalesReport.getConversions(query);

			}
		
		return retVal;
	}
	
	private void initValuesPerClick() {
		for (Query query: querySpace) {
			double convProb = 0.1;
			
			// The base conversion probability 0.1 gets the full component bonus on a specialty
			// match and a third of it when the query names no component. Example: a bonus of 0.5
			// gives 0.15 or about 0.117.
			if (query.getComponent() != null && advertiserInfo.getComponentSpecialty().equals(query.getComponent())) {
				convProb *= (1 + advertiserInfo.getComponentBonus());
			} else if (query.getComponent() == null) {
				convProb *= (1 + advertiserInfo.getComponentBonus() / 3.0);
			}
			
			// Profit always comes from the specialty product, whatever the query names.
			double profit = retailCatalog.getSalesProfit(new Product(advertiserInfo.getManufacturerSpecialty(), advertiserInfo.getComponentSpecialty()));
			valuePerClick.put(query, profit * convProb);
		}
	}

}
