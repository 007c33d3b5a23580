// Part of the replacement server (StubServer): stands for the app's backend's answers on stores,
// states, nearest stores and store events.
package com.ixtaren.stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;

/**
 * The store locator and store events: stores.xml holds the chain's stores (pharmacy="true" marks
 * those with a pharmacy), store-events.xml the stores' events, dated relative to the current month.
 */
class StoresArea
{
	/** How far from a position "stores near me" reaches, in kilometres (100 miles). */
	private static final double NEAR_KM = 161;

	static void register(StubServer server)
	{
		server.route("/backend/stores/getStoreStates", (ex, params) -> {
			Map<String, TreeSet<String>> states = new TreeMap<>();
			for (Element store : stores(server))
			{
				states.computeIfAbsent(text(store, "state"), s -> new TreeSet<>()).add(text(store, "city"));
			}
			JSONObject answer = new JSONObject();
			for (Map.Entry<String, TreeSet<String>> state : states.entrySet())
			{
				answer.put(state.getKey(), new JSONArray(state.getValue()));
			}
			StubServer.send(ex, 200, "application/json", answer.toString());
		});
		server.route("/backend/maps/getByAddress", (ex, params) -> byAddress(server, ex, params, false));
		server.route("/backend/maps/getPharmacyByAddress", (ex, params) -> byAddress(server, ex, params, true));
		server.route("/backend/maps/getByLocation", (ex, params) -> {
			double lat = Double.parseDouble(params.get("latitude"));
			double lon = Double.parseDouble(params.get("longitude"));
			List<Element> near = new ArrayList<>();
			for (Element store : stores(server))
			{
				if (km(lat, lon, store) <= NEAR_KM)
				{
					near.add(store);
				}
			}
			near.sort(Comparator.comparingDouble(store -> km(lat, lon, store)));
			sendStores(server, ex, near);
		});
		server.route("/backend/stores/getStoreById", (ex, params) -> {
			for (Element store : stores(server))
			{
				if (text(store, "store-id").equals(params.get("storeId")))
				{
					Document answer = StubServer.newXml();
					answer.appendChild(copy(server, answer, store));
					StubServer.sendXml(ex, answer);
					return;
				}
			}
			StubServer.send(ex, 404, "text/plain", "no store " + params.get("storeId"));
		});
		server.route("/backend/events/getAllEventsByStore", (ex, params) -> {
			Date from = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(params.get("year"));
			SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			Document answer = StubServer.newXml();
			Element events = answer.createElement("events");
			TreeMap<String, List<Element>> byDate = new TreeMap<>();
			NodeList all = server.xml("store-events.xml").getElementsByTagName("event");
			for (int i = 0; i < all.getLength(); i++)
			{
				Element event = (Element)all.item(i);
				if (!event.getAttribute("store").equals(params.get("storeId")))
				{
					continue;
				}
				Calendar day = Calendar.getInstance();
				day.set(Calendar.DAY_OF_MONTH, 1);
				day.add(Calendar.MONTH, Integer.parseInt(event.getAttribute("month")));
				day.set(Calendar.DAY_OF_MONTH, Integer.parseInt(event.getAttribute("day")));
				if (at(day, "").before(from))
				{
					continue;
				}
				Element copy = (Element)answer.importNode(event, true);
				for (String attribute : new String[] { "store", "month", "day", "start", "end" })
				{
					copy.removeAttribute(attribute);
				}
				copy.appendChild(answer.createElement("date")).setTextContent(iso.format(at(day, event.getAttribute("start"))));
				copy.appendChild(answer.createElement("end-date")).setTextContent(iso.format(at(day, event.getAttribute("end"))));
				byDate.computeIfAbsent(iso.format(at(day, event.getAttribute("start"))), d -> new ArrayList<>()).add(copy);
			}
			if (byDate.isEmpty())
			{
				// The backend answers an empty body when a store has no events.
				StubServer.send(ex, 200, "text/xml; charset=utf-8", "");
				return;
			}
			for (List<Element> sameTime : byDate.values())
			{
				for (Element event : sameTime)
				{
					events.appendChild(event);
				}
			}
			answer.appendChild(events);
			StubServer.sendXml(ex, answer);
		});
	}

	/** The stores of a zip code or a city (each filter only when given), or with a pharmacy only. */
	private static void byAddress(StubServer server, HttpExchange ex, Map<String, String> params, boolean pharmacy) throws Exception
	{
		String zip = params.get("zip");
		String city = params.get("city");
		List<Element> found = new ArrayList<>();
		for (Element store : stores(server))
		{
			if ((zip != null || city != null)
					&& (zip == null || zip.trim().equals(text(store, "zipcode")))
					&& (city == null || city.trim().equalsIgnoreCase(text(store, "city")))
					&& (!pharmacy || "true".equals(store.getAttribute("pharmacy"))))
			{
				found.add(store);
			}
		}
		sendStores(server, ex, found);
	}

	private static void sendStores(StubServer server, HttpExchange ex, List<Element> stores) throws Exception
	{
		Document answer = StubServer.newXml();
		Element list = answer.createElement("stores");
		answer.appendChild(list);
		for (Element store : stores)
		{
			list.appendChild(copy(server, answer, store));
		}
		StubServer.sendXml(ex, answer);
	}

	/** The store as the backend sends it: no pharmacy mark, the image as a full address. */
	private static Element copy(StubServer server, Document answer, Element store)
	{
		Element copy = (Element)answer.importNode(store, true);
		copy.removeAttribute("pharmacy");
		NodeList image = copy.getElementsByTagName("image");
		if (image.getLength() > 0)
		{
			image.item(0).setTextContent(server.url() + image.item(0).getTextContent());
		}
		return copy;
	}

	private static List<Element> stores(StubServer server) throws Exception
	{
		List<Element> stores = new ArrayList<>();
		NodeList all = server.xml("stores.xml").getElementsByTagName("store");
		for (int i = 0; i < all.getLength(); i++)
		{
			stores.add((Element)all.item(i));
		}
		return stores;
	}

	private static String text(Element parent, String name)
	{
		NodeList found = parent.getElementsByTagName(name);
		return found.getLength() == 0 ? "" : found.item(0).getTextContent().trim();
	}

	/** Great-circle distance from a position to a store, in kilometres. */
	private static double km(double lat, double lon, Element store)
	{
		double lat2 = Math.toRadians(Double.parseDouble(text(store, "latitude")));
		double lat1 = Math.toRadians(lat);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(Double.parseDouble(text(store, "longitude")) - lon);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	/** The day at a time "HH:mm", or at midnight without one. */
	private static Date at(Calendar day, String time)
	{
		Calendar at = (Calendar)day.clone();
		String[] hm = time.isEmpty() ? new String[] { "0", "0" } : time.split(":");
		at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
		at.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		return at.getTime();
	}
}
