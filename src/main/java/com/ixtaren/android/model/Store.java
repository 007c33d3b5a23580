package com.ixtaren.android.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Class Store - A Store will hold information on specific stores.
 *
 */
@Root(strict = false)
public class Store
{
	/**
	 * With required=false a missing element leaves the field null rather than failing
	 * deserialization. strict=false on the class ignores unknown elements.
	 */
	@Element(required = false)
	private String storeId;

	@Element(required = false)
	private String storeCode;

	@Element(required = false)
	private String image;

	@Element(required = false)
	private String name;

	@Element(required = false)
	private String city;

	@Element(required = false)
	private String state;

	@Element(required = false)
	private String street;

	@Element(required = false)
	private String zipcode;

	@Element(required = false)
	private String number;

	@Element(required = false)
	private String phoneNumber;
	
	/**
	 * Absent coordinates stay 0, which cannot be told apart from a real value of 0.
	 */
	@Element(required = false)
	private float longitude;
	
	@Element(required = false)
	private float latitude;

	/**
	 * Not inline, so the departments are expected inside a wrapping element. A missing list leaves
	 * this null.
	 */
	@ElementList(required = false)
	private List<Storedepartment> storedepartments;

	public float getLatitude()
	{
		return latitude;
	}

	public float getLongitude()
	{
		return longitude;
	}
	
	/**
	 * Returns the value just assigned, since a Java assignment is an expression.
	 */
	public float setLatitude(float latitude)
	{
		return this.latitude = latitude;
	}

	public float setLongitude(float longitude)
	{
		return this.longitude = longitude;
	}

	/**
	 * Return the store identifier for this store.
	 * 
	 * @return The store identifier for this store.
	 */
	public String getStoreId()
	{
		return storeId;
	}

	/**
	 * Return the store code for this store.
	 * 
	 * @return The store code for this store.
	 */
	public String getStoreCode()
	{
		return storeCode;
	}

	/**
	 * Return the image of this store.
	 * 
	 * @return The image of this store.
	 */
	public String getImage()
	{
		return image;
	}

	/**
	 * Return the store name.
	 * 
	 * @return The store name.
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Return the location city of this store.
	 * 
	 * @return The location city of this store.
	 */
	public String getCity()
	{
		return city;
	}
	
	/**
	 * Return the location state of this store.
	 * 
	 * @return The location state of this store.
	 */
	public String getState()
	{
		return state;
	}
	
	/**
	 * Return the location street address of this store.
	 * 
	 * @return The location street address of this store.
	 */
	public String getStreet()
	{
		return street;
	}
	
	/**
   * Return the location zipcode of this store.
   * 
   * @return The location zipcode of this store.
   */
	public String getZipcode()
	{
		return zipcode;
	}
	
	/**
   * Return the location number of this store.
   * 
   * @return The location number of this store.
   */
	public String getNumber()
	{
		return number;
	}

	/**
   * Return the phone number of this store.
   * 
   * @return The phone number of this store.
   */
	public String getPhoneNumber()
	{
		return phoneNumber;
	}
	
	/**
	 * May return null when the source had no departments element.
	 */
	public List<Storedepartment> getStoredepartments()
    {
        return storedepartments;
    }

    public void setStoredepartments(List<Storedepartment> storedepartments)
    {
        this.storedepartments = storedepartments;
    }
}
