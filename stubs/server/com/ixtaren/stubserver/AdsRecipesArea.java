// Part of the replacement server (StubServer): stands for the app's backend's answers on weekly
// ads and recipes.
package com.ixtaren.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Weekly ads (ads.xml: each store's ads with their products) and recipes (recipes.xml), searched
 * and paged PAGE_SIZE at a time. An image names a file under stubs/data/images.
 */
class AdsRecipesArea
{
	static final int PAGE_SIZE = 10;

	static void register(StubServer server)
	{
		// Every ad of the store (page 1 holds them all), each with the departments of its products.
		server.route("/backend/ads/getAdsFromStore", (ex, params) -> {
			Document data = server.xml("ads.xml");
			Map<String, String> names = departmentNames(data);
			Document answer = StubServer.newXml();
			Element ads = (Element)answer.appendChild(answer.createElement("ads"));
			for (Element ad : storeAds(data, params.get("storeCode")))
			{
				Element copy = answer.createElement("ad");
				for (String field : new String[] {"ad-id", "desc", "begin-date", "end-date"})
				{
					append(copy, field, text(ad, field));
				}
				append(copy, "store-code", params.get("storeCode"));
				Element departments = (Element)copy.appendChild(answer.createElement("departments"));
				List<String> seen = new ArrayList<>();
				for (Element product : children(ad, "product"))
				{
					String id = text(product, "department-id");
					if (!seen.contains(id))
					{
						seen.add(id);
						Element department = (Element)departments.appendChild(answer.createElement("department"));
						append(department, "department-id", id);
						append(department, "name", names.get(id));
					}
				}
				ads.appendChild(copy);
			}
			StubServer.sendXml(ex, answer);
		});

		// The products of the store's ads, filtered by ad and department (0 = all) and by text in
		// the name, one page at a time.
		server.route("/backend/ads/getProductsFromDepartmentAndAd", (ex, params) -> {
			Document data = server.xml("ads.xml");
			String adId = params.getOrDefault("adId", "0");
			String departmentId = params.getOrDefault("departmentId", "0");
			String search = params.getOrDefault("text", "").trim().toLowerCase(Locale.US);
			Document answer = StubServer.newXml();
			List<Element> found = new ArrayList<>();
			for (Element ad : storeAds(data, params.get("storeCode")))
			{
				if (!adId.equals("0") && !adId.equals(text(ad, "ad-id")))
				{
					continue;
				}
				for (Element product : children(ad, "product"))
				{
					if ((departmentId.equals("0") || departmentId.equals(text(product, "department-id")))
							&& text(product, "name").toLowerCase(Locale.US).contains(search))
					{
						Element copy = (Element)answer.importNode(product, true);
						Element image = first(copy, "image");
						if (image != null)
						{
							image.setTextContent(server.url() + image.getTextContent());
						}
						Element adInfo = answer.createElement("ad");
						for (String field : new String[] {"ad-id", "begin-date", "end-date"})
						{
							append(adInfo, field, text(ad, field));
						}
						copy.appendChild(adInfo);
						append(copy, "store-code", params.get("storeCode"));
						found.add(copy);
					}
				}
			}
			Element products = (Element)answer.appendChild(answer.createElement("hy-vee"))
					.appendChild(answer.createElement("products"));
			for (Element product : page(found, params.get("page")))
			{
				products.appendChild(product);
			}
			StubServer.sendXml(ex, answer);
		});

		// Recipes whose title or an ingredient holds the search text (all when empty), a page at a
		// time.
		server.route("/backend/recipes/searchRecipes", (ex, params) -> {
			Document data = server.xml("recipes.xml");
			String search = params.getOrDefault("search", "").trim().toLowerCase(Locale.US);
			Document answer = StubServer.newXml();
			List<Element> found = new ArrayList<>();
			for (Element recipe : children(data.getDocumentElement(), "recipe"))
			{
				boolean match = text(recipe, "title").toLowerCase(Locale.US).contains(search);
				for (Element ingredient : children(recipe, "ingredient"))
				{
					match |= text(ingredient, "name").toLowerCase(Locale.US).contains(search);
				}
				if (match)
				{
					Element copy = (Element)answer.importNode(recipe, true);
					Element image = first(copy, "image");
					if (image != null)
					{
						image.setTextContent(server.url() + image.getTextContent());
					}
					found.add(copy);
				}
			}
			Element recipes = (Element)answer.appendChild(answer.createElement("recipes"));
			for (Element recipe : page(found, params.get("page")))
			{
				recipes.appendChild(recipe);
			}
			StubServer.sendXml(ex, answer);
		});
	}

	/** The ads of the store, in file order. */
	private static List<Element> storeAds(Document data, String storeCode)
	{
		List<Element> ads = new ArrayList<>();
		for (Element ad : children(data.getDocumentElement(), "ad"))
		{
			if (ad.getAttribute("store").equals(storeCode))
			{
				ads.add(ad);
			}
		}
		return ads;
	}

	private static Map<String, String> departmentNames(Document data)
	{
		Map<String, String> names = new LinkedHashMap<>();
		for (Element department : children(data.getDocumentElement(), "department"))
		{
			names.put(text(department, "department-id"), text(department, "name"));
		}
		return names;
	}

	/** Page n (from 1) of PAGE_SIZE items; past the last page, none. */
	private static List<Element> page(List<Element> all, String page)
	{
		int n = page == null ? 1 : Integer.parseInt(page);
		int from = Math.min(all.size(), Math.max(0, (n - 1) * PAGE_SIZE));
		return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
	}

	/** Descendants of parent with the tag, in document order. */
	private static List<Element> children(Element parent, String tag)
	{
		List<Element> list = new ArrayList<>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
		{
			list.add((Element)nodes.item(i));
		}
		return list;
	}

	private static Element first(Element parent, String tag)
	{
		Node node = parent.getElementsByTagName(tag).item(0);
		return (Element)node;
	}

	/** The text of the first descendant with the tag, or "" when there is none. */
	private static String text(Element parent, String tag)
	{
		Element element = first(parent, tag);
		return element == null ? "" : element.getTextContent().trim();
	}

	private static void append(Element parent, String tag, String text)
	{
		Element element = parent.getOwnerDocument().createElement(tag);
		element.setTextContent(text);
		parent.appendChild(element);
	}
}
