/*
 * Describes a banner that either links to a URL or points to a product. It can be read from XML,
 * but type has no element mapping, so only bannerFromHash sets it when building a banner from a
 * JSON object. typeFromProductlocatorbannerHash picks the kind from the keys the object carries,
 * and bannerFromHash then copies only the fields that fit that kind.
 */
package com.ixtaren.android.model;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Productlocatorbanner
{
	@Element(required = false) private String bannerId;
    @Element(required = false) private String image;
    private ProductlocatorbannerType type;
    @Element(required = false) private String targetUrl;
    @Element(required = false) private String productName;
    @Element(required = false) private String productId;
    @Element(required = false) private String productDescription;    

    public Productlocatorbanner() {}

    public enum ProductlocatorbannerType 
    {
        ProductlocatorbannerTypeUnknow, 
        ProductlocatorbannerTypeUrl, 
        ProductlocatorbannerTypeProduct
    }

    public String getBannerId() { return bannerId; }
    public String getImage() { return image; }
    public ProductlocatorbannerType getType() { return type; }
    public String getTargetUrl() { return targetUrl; }
    public String getProductName() { return productName; }
    public String getProductId() { return productId; }
    public String getProductDescription() { return productDescription; }

    /**
     * A target_url key wins over product_id when both are present; with neither key, the unknown
     * kind is returned.
     */
    private static ProductlocatorbannerType typeFromProductlocatorbannerHash(JSONObject hash)
    {
    	if (hash.has("target_url"))
    	{
    		return ProductlocatorbannerType.ProductlocatorbannerTypeUrl;
    	}
    	else if (hash.has("product_id"))
    	{
    		return ProductlocatorbannerType.ProductlocatorbannerTypeProduct;
    	}

		return ProductlocatorbannerType.ProductlocatorbannerTypeUnknow;
    }

    public static Productlocatorbanner bannerFromHash(JSONObject hash) throws JSONException
    {
    	Productlocatorbanner banner = new Productlocatorbanner();

    	ProductlocatorbannerType type = typeFromProductlocatorbannerHash(hash);
		banner.type = type;

		if (hash.has("banner_id"))
		{
			banner.bannerId = hash.getString("banner_id");
		}

		if (hash.has("image"))
		{
			banner.image = hash.getString("image");
		}

		// Example: an object with both target_url and product_id gets the URL kind, so its product
		// fields are never copied and stay null.
		if (type == ProductlocatorbannerType.ProductlocatorbannerTypeUrl)
    	{
			if (hash.has("target_url"))
			{
				banner.targetUrl = hash.getString("target_url");
			}
		}
		else if (type == ProductlocatorbannerType.ProductlocatorbannerTypeProduct)
		{
			if (hash.has("product_name"))
			{
				banner.productName = hash.getString("product_name");
			}
			
			if (hash.has("product_id"))
			{
				banner.productId = hash.getString("product_id");
			}
			
			if (hash.has("product_description"))
			{
				banner.productDescription = hash.getString("product_description");
			}
    	}

		return banner;
    }
}
