// Part of the replacement server (StubServer): stands for the app's backend's answers on the
// home screen's special offers.
package com.ixtaren.stubserver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The home screen's special offers: specialoffers.xml holds every offer, each of the chain (no
 * store attribute) or of one store. An image names a file under stubs/data/images.
 */
class HomeArea
{
	static void register(StubServer server)
	{
		server.route("/backend/specialoffers/getSpecialOffers", (ex, params) -> {
			String store = params.get("store_code");
			Document data = server.xml("specialoffers.xml");
			Document answer = StubServer.newXml();
			Element list = answer.createElement("special-offer-list");
			Element offers = answer.createElement("special-offers");
			answer.appendChild(list).appendChild(offers);
			NodeList all = data.getElementsByTagName("special-offer");
			for (int i = 0; i < all.getLength(); i++)
			{
				Element offer = (Element)all.item(i);
				if (!offer.getAttribute("store").equals(store == null ? "" : store))
				{
					continue;
				}
				Element copy = (Element)answer.importNode(offer, true);
				copy.removeAttribute("store");
				Element image = (Element)copy.getElementsByTagName("image").item(0);
				image.setTextContent(server.url() + image.getTextContent());
				offers.appendChild(copy);
			}
			StubServer.sendXml(ex, answer);
		});
	}
}
