// Part of the replacement server (StubServer): stands for the app's backend's product locator
// answers (product search, banners).
package com.ixtaren.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The product locator: productlocator.xml holds each store's items and banner. A search answers
 * the store's items whose name holds the query; when none, the items whose similar words hold it
 * (suggestions); when none, the words of item names at most two edits from it (typos).
 */
class ProductLocatorArea
{
	static void register(StubServer server)
	{
		server.route("/backend/ProductLocator/searchProducts", (ex, params) -> {
			String query = params.getOrDefault("query", "").trim().toLowerCase(Locale.US);
			List<Element> items = items(server, params.get("store_code"));
			Document answer = StubServer.newXml();
			Element list = answer.createElement("productlocators");
			answer.appendChild(answer.createElement("hy-vee")).appendChild(list);
			String kind = "productlocatoritem";
			List<Element> found = new ArrayList<>();
			for (Element item : items)
			{
				if (!query.isEmpty() && item.getAttribute("name").toLowerCase(Locale.US).contains(query))
				{
					found.add(item);
				}
			}
			if (found.isEmpty())
			{
				kind = "productlocatorsuggestion";
				for (Element item : items)
				{
					if (!query.isEmpty() && (" " + item.getAttribute("similar") + " ").contains(" " + query + " "))
					{
						found.add(item);
					}
				}
			}
			for (Element item : found)
			{
				Element entry = answer.createElement(kind);
				for (String field : new String[] { "location-id", "sub-location-id", "aisle", "section", "name" })
				{
					entry.appendChild(answer.createElement(field)).setTextContent(item.getAttribute(field));
				}
				list.appendChild(answer.createElement("productlocator")).appendChild(entry);
			}
			if (found.isEmpty())
			{
				TreeMap<String, Integer> typos = new TreeMap<>();
				for (Element item : items)
				{
					for (String word : item.getAttribute("name").split("\\s+"))
					{
						int distance = distance(query, word.toLowerCase(Locale.US));
						if (word.length() > 2 && distance > 0 && distance <= 2)
						{
							typos.put(word, distance);
						}
					}
				}
				for (String word : typos.keySet())
				{
					Element entry = answer.createElement("productlocatortypo");
					entry.appendChild(answer.createElement("name")).setTextContent(word);
					list.appendChild(answer.createElement("productlocator")).appendChild(entry);
				}
			}
			StubServer.sendXml(ex, answer);
		});

		server.route("/backend/ProductLocator/getBanner", (ex, params) -> {
			Element store = store(server, params.get("store_code"));
			NodeList banners = store == null ? null : store.getElementsByTagName("banner");
			if (banners == null || banners.getLength() == 0)
			{
				StubServer.send(ex, 404, "application/json", "{\"error\":\"no banner\"}");
				return;
			}
			Element banner = (Element)banners.item(0);
			StringBuilder json = new StringBuilder("{");
			json.append(pair("banner_id", banner.getAttribute("id")));
			json.append(',').append(pair("image", server.url() + banner.getAttribute("image")));
			for (String key : new String[] { "target-url", "product-id", "product-name", "product-description" })
			{
				if (banner.hasAttribute(key))
				{
					json.append(',').append(pair(key.replace('-', '_'), banner.getAttribute(key)));
				}
			}
			StubServer.send(ex, 200, "application/json", json.append('}').toString());
		});
	}

	private static Element store(StubServer server, String code) throws Exception
	{
		NodeList stores = server.xml("productlocator.xml").getElementsByTagName("store");
		for (int i = 0; i < stores.getLength(); i++)
		{
			Element store = (Element)stores.item(i);
			if (store.getAttribute("code").equals(code))
			{
				return store;
			}
		}
		return null;
	}

	private static List<Element> items(StubServer server, String code) throws Exception
	{
		List<Element> items = new ArrayList<>();
		Element store = store(server, code);
		NodeList all = store == null ? null : store.getElementsByTagName("item");
		for (int i = 0; all != null && i < all.getLength(); i++)
		{
			items.add((Element)all.item(i));
		}
		return items;
	}

	/** Levenshtein distance, with an adjacent transposition counted as one edit. */
	private static int distance(String a, String b)
	{
		int[][] d = new int[a.length() + 1][b.length() + 1];
		for (int i = 0; i <= a.length(); i++)
		{
			for (int j = 0; j <= b.length(); j++)
			{
				if (i == 0 || j == 0)
				{
					d[i][j] = i + j;
					continue;
				}
				int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
				d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
				if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1))
				{
					d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
				}
			}
		}
		return d[a.length()][b.length()];
	}

	private static String pair(String key, String value)
	{
		return "\"" + key + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
