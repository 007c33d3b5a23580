// Part of the replacement server (StubServer): stands for the app's backend's answers on gift
// cards, NowWow coupon sign-ups and pharmacy generics.
package com.ixtaren.stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * More and pharmacy: gift card balances (giftcards.xml), NowWow coupon sign-ups (recorded in
 * NOWWOW_SIGNUPS) and the pharmacy's generics and their categories (generics.xml).
 */
public class MoreArea
{
	/** Every NowWow sign-up accepted: its phoneNumber and deliverTime as the server decoded them. */
	public static final List<Map<String, String>> NOWWOW_SIGNUPS = Collections.synchronizedList(new ArrayList<>());

	static void register(StubServer server)
	{
		// card0..card{total-1}: one giftcard each, in the order asked; an unknown number has balance 0.
		server.route("/backend/giftCards/getGiftCardByNumber", (ex, params) -> {
			NodeList known = server.xml("giftcards.xml").getElementsByTagName("giftcard");
			Document answer = StubServer.newXml();
			Element list = (Element)answer.appendChild(answer.createElement("giftcards"));
			int total = Integer.parseInt(params.getOrDefault("total", "0"));
			for (int i = 0; i < total; i++)
			{
				String number = params.getOrDefault("card" + i, "");
				String balance = "0";
				for (int k = 0; k < known.getLength(); k++)
				{
					Element card = (Element)known.item(k);
					if (text(card, "gift-card-number").equals(number))
					{
						balance = text(card, "balance");
					}
				}
				Element card = (Element)list.appendChild(answer.createElement("giftcard"));
				card.appendChild(answer.createElement("id")).setTextContent(String.valueOf(i + 1));
				card.appendChild(answer.createElement("gift-card-number")).setTextContent(number);
				card.appendChild(answer.createElement("balance")).setTextContent(balance);
			}
			StubServer.sendXml(ex, answer);
		});
		// Records a sign-up; a phone number that is not ten digits is refused.
		server.route("/backend/nowwows/sendPhoneNumber", (ex, params) -> {
			String phone = params.getOrDefault("phoneNumber", "");
			if (!phone.matches("\\d{10}"))
			{
				StubServer.send(ex, 400, "application/json", new JSONObject().put("error", "invalid phone number").toString());
				return;
			}
			NOWWOW_SIGNUPS.add(params);
			StubServer.send(ex, 200, "application/json", new JSONObject().put("status", "ok").toString());
		});
		server.route("/backend/generics/getCategories", (ex, params) -> {
			NodeList generics = server.xml("generics.xml").getElementsByTagName("generic");
			Set<String> categories = new LinkedHashSet<>();
			for (int i = 0; i < generics.getLength(); i++)
			{
				categories.add(text((Element)generics.item(i), "category"));
			}
			StubServer.send(ex, 200, "application/json", new JSONArray(categories).toString());
		});
		// The generics of one category; none gives an empty <generics/>.
		server.route("/backend/generics/getGenerics", (ex, params) -> {
			NodeList generics = server.xml("generics.xml").getElementsByTagName("generic");
			Document answer = StubServer.newXml();
			Element list = (Element)answer.appendChild(answer.createElement("generics"));
			for (int i = 0; i < generics.getLength(); i++)
			{
				Element generic = (Element)generics.item(i);
				if (text(generic, "category").equals(params.get("category")))
				{
					list.appendChild(answer.importNode(generic, true));
				}
			}
			StubServer.sendXml(ex, answer);
		});
	}

	private static String text(Element parent, String name)
	{
		return parent.getElementsByTagName(name).item(0).getTextContent().trim();
	}
}
