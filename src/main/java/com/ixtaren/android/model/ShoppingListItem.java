package com.ixtaren.android.model;

import android.content.Context;
import android.database.Cursor;

import com.ixtaren.android.util.ShoppingListItemDbAdapter;
import com.ixtaren.android.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Class ShoppingListItem - Each instance is used map relational data from the SQLite database
 * 
 * @see ShoppingList
 * @see Product
 * @see Store
 *
 */
public class ShoppingListItem
{
  /**
   * The primary key for this shopping list item.
   */
	private long id = -1;
  
  /**
   * Foreign key for shopping list.
   */
	private long listId;
  
	/**
   * The name of this shopping list item.
   */
	private String name;

	/**
   * The value which tells the UI if this product is an ad or not.
   */
	private boolean isAd;

	/**
   * The start time of the ad if this product is an ad and appears in a store.
   */
  private String startDate;

	/**
   * The end time of the ad if this product is an ad and appears in a store.
   */
  private String endDate;

	/**
   * Flag to tell the UI whether this product has been marked as having been "put in a cart".
   */
  private boolean checked;

	/**
   * Flag to tell the UI whether this product is currently out of stock.
   */
  private boolean isOutOfStock;

	/**
   * Quantity of this item for the current shopping list.
   */
  private int quantity;

	/**
   * Note associated with this item.
   */
	private String note;

  /**
   * Image reference. It stays null unless set from a product or read from the database.
   */
  private String image;

	/**
   * Handle to the ShoppingListItemDbAdapter for CRUD operations.
   */
  private static ShoppingListItemDbAdapter mDbHelper;
	
	/**
	 * Return the out of stock value.
	 * 
	 * @return True if this item is out of stock, False otherwise.
	 */
	public boolean getOutOfStock()
	{
		return isOutOfStock;
	}

	/**
	 * Set the value for if this product is out of stock.
	 * 
	 * @param outOfStock - Flag to tell the UI if this product is currently out of stock.
	 */
	public void setOutOfStock(boolean outOfStock)
	{
		this.isOutOfStock = outOfStock;
	}

	/**
	 * Return the checked value for this product.
	 * 
	 * @return True if the product has been marked as "put in the cart", False otherwise.
	 */
	public boolean getChecked()
	{
		return checked;
	}

	/**
	 * Set the checked property for this product.
	 * 
	 * @param checked - The checked value for this product.
	 */
	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}

	/**
	 * Return the primary key for the current shopping list item.
	 * 
	 * @return - The primary key of this shopping list item.
	 */
	public long getId()
	{
		return id;
	}

	/**
	 * Set the primary key for this shopping list item.
	 * 
	 * @param id - The id of this shopping list item.
	 */
	public void setId(long id)
	{
		this.id = id;
	}

	/**
	 * Return the list id (foreign key) of the parent shopping list.
	 * 
	 * @return The list id (foreign key) of the parent shopping list that this item belongs to.
	 */
	public long getListId()
	{
		return listId;
	}

	/**
	 * Set the list id (foreign key) of the parent shopping list.
	 * 
	 * @param id - The list id (foreign key) of the parent shopping list that this item belongs to.
	 */
	public void setListId(long id)
	{
		this.listId = id;
	}

	/**
	 * Return the isAd property for this shopping list item.
	 * 
	 * @return True if this is an ad, False otherwise.
	 */
	public boolean isAd()
	{
		return isAd;
	}

	/**
	 * Set the isAd() property for this class.
	 * 
	 * @param isAd - Whether this item is currently an ad or not.
	 */
	public void setIsAd(boolean isAd)
	{
		this.isAd = isAd;
	}

	/**
	 * Return the start date for the ad.
	 * 
	 * @return The start date for the ad.
	 */
	public String getStartDate()
	{
		return startDate;
	}

	/**
	 * Set the startDate property for this item.
	 * 
	 * @param startDate - The start date for the ad.
	 */
	public void setStartDate(String startDate)
	{
		this.startDate = startDate;
	}

	/**
	 * Return the end date for the ad.
	 * 
	 * @return The end date for the ad.
	 */
	public String getEndDate()
	{
		return endDate;
	}

	/**
	 * Set the endDate property for this item.
	 * 
	 * @param endDate - The end date for the ad.
	 */
	public void setEndDate(String endDate)
	{
		this.endDate = endDate;
	}

	/**
	 * Return the name for this shopping list item.
	 * 
	 * @return - The name for the item.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Set the name for this item.
	 * 
	 * @param name - The name of this item.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Return the note property for this item.
	 * 
	 * @return - The value of the note associated with this item.
	 */
	public String getNote()
	{
		return note;
	}

	/**
	 * Set the note property for this item.
	 * 
	 * @param note - The value of the note associated with this item.
	 */
	public void setNote(String note)
	{
		this.note = note;
	}

	/**
	 * Return the quantity associated with this shopping list item.
	 * 
	 * @return An Integer to signify the number of this item the user would like to buy.
	 */
	public int getQuantity()
	{
		return quantity;
	}

	/**
	 * Set the quantity of this item. An Integer to signify the number of this item the user would like to buy.
	 * 
	 * @param quantity The quantity of this item.
	 */
	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}
	
  /**
   * Get the image associated with this item.
   * 
   * @return The image associated with this item.
   */
  public String getImage()
  {
    return image;
  }
  
  /**
   * Set the image associated with this item.
   * 
   * @param imageURI The image associated with this item.
   */
  public void setImage(String imageURI)
  {
    this.image = imageURI;
  }

	/**
	 * Public default constructor.
	 */
	public ShoppingListItem()
	{
	}

	/**
	 * Construct a new shopping list item from a provided product.
	 * 
	 * @param product
	 *            - The {@link Product} to build this item from, may be null.
	 */
	public ShoppingListItem(Product product)
	{
		// A null product yields an item with defaults: not an ad, quantity 0, and name, dates and
		// image null. The database loaders rely on this.
		if (product != null)
		{
			this.name = product.getName();

			// Without an ad, the start and end dates stay null.
			if (product.getAd() == null)
			{
				setIsAd(false);
			}
			else
			{
			  // Locale.US keeps digits and layout fixed on any device locale. Dates become
			  // zero-padded month/day/four-digit year, so March 5 gives 03/05 followed by the
			  // year.
			  SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

				setIsAd(true);
        setStartDate(dateFormat.format(Utils.parseDateFromISO8601(product.getAd().getBeginDate())));
        setEndDate(dateFormat.format(Utils.parseDateFromISO8601(product.getAd().getEndDate())));
			}

			// The image is copied only when present, so a missing product image leaves the field
			// null.
			if (product.getImage() != null)
      {
        this.setImage(product.getImage());
      }
		}
	}

	/**
	 * Helper method to open a {@link ShoppingListItemDbAdapter} and begin a connection with the database.
	 * 
	 * @param ctx - The {@link Context} where this request is initiated.
	 */
	private static void openDatabase(Context ctx)
	{
		// Each call replaces the shared static adapter. Every public database method opens and
		// closes within itself.
		mDbHelper = new ShoppingListItemDbAdapter(ctx);
		mDbHelper.open();
	}

	/**
	 * Helper method to close an open {@link ShoppingListItemDbAdapter} connection to the database.
	 * 
	 */
	private static void closeDatabase()
	{
		mDbHelper.close();
	}

	/**
	 * Save the current shopping list item to the local database.
	 * 
	 * @param ctx - The {@link Context} from which the call is coming.
	 * @return Flag that tells the caller if the save operation was successfull.
	 */
	public boolean save(Context ctx)
	{
		// An id above -1 means the row exists, so 0 counts as saved. The default -1 routes to
		// create.
		if (getId() > -1)
		{
			return update(ctx);
		}
		
		return create(ctx);
	}

	/**
	 * Save the current shopping list item to the local database.
	 * 
	 * @param ctx - The {@link Context} from which the call is coming.
	 * @return Flag that tells the caller if the create operation was successful or not.
	 */
	public boolean create(Context ctx)
	{
		boolean ok = false;

		openDatabase(ctx);

		// Argument order here is name, isAd, dates, listId, quantity, checked, out-of-stock, note,
		// image. The update call uses a different order.
		long id = mDbHelper.createShoppingListItem(name, isAd, startDate, endDate, listId, quantity, checked, isOutOfStock, note, image);

		// The connection is released before the id is checked, so it is closed on both outcomes.
		closeDatabase();

		// On failure id keeps its previous value, -1 for a new item, so a later save still routes
		// to create.
		if (id > -1)
		{
			this.id = id;
			ok = true;
		}

		return ok;
	}

	/**
	 * Update the current shopping list item to the local database.
	 * 
	 * @param ctx - The {@link Context} from which the call is coming.
	 * @return Flag that tells the caller if the update operation was successful or not.
	 */
	public boolean update(Context ctx)
	{
		boolean result = false;

		openDatabase(ctx);

		// The order differs from create: checked and out-of-stock come before listId and quantity
		// here, and id comes first.
		result = mDbHelper.updateShoppingListItem(getId(), getName(), isAd(), getStartDate(), getEndDate(), getChecked(), getOutOfStock(), getListId(), getQuantity(), getNote(), getImage());

		closeDatabase();

		return result;
	}

	/**
	 * Delete the shopping list item from the local database.
	 * 
	 * @param ctx - The {@link Context} from which the call is coming.
	 * @return Flag that tells the caller if the delete operation was successful or not.
	 */
	public boolean delete(Context ctx)
	{
		boolean result = false;

		openDatabase(ctx);

		result = mDbHelper.deleteShoppingListItem(getId());

		closeDatabase();

		return result;
	}
	
	/**
   * Delete all of the shopping list items that are an ad from the local database.
   * 
   * @param ctx - The {@link Context} from which the call is coming.
   * @return Flag that tells the caller if the delete operation was successful or not.
   */
  public static boolean deleteAdsItem(Context ctx)
  {
    boolean result = false;

    openDatabase(ctx);

    // No list id is passed, so the delete is not limited to one list.
    result = mDbHelper.deleteAdsItems();

    closeDatabase();

    return result;
  }

	/**
	 * Select all of the items for the specific shopping list item from the local database.
	 * 
	 * @param listID - The parent shopping list id (foreign key) in the database.
	 * @param ctx - The {@link Context} from which the call is coming.
	 * @return A {@link List} of {@link ShoppingListItem} objects that were returned from the database.
	 */
	public static List<ShoppingListItem> getAllItemsByList(long listID, Context ctx)
	{
		openDatabase(ctx);

		List<ShoppingListItem> items = new ArrayList<ShoppingListItem>();

		Cursor itemsCursor = mDbHelper.getAllShoppingListItems(listID);
		// On an empty cursor moveToFirst leaves it after the last row, so an empty list is
		// returned.
		itemsCursor.moveToFirst();

		while (!itemsCursor.isAfterLast())
		{
			// Built from null so every field starts at its default before the row overwrites it.
			ShoppingListItem item = new ShoppingListItem(null);
			item.setId(itemsCursor.getLong(itemsCursor.getColumnIndex("_id")));
			item.setListId(itemsCursor.getLong(itemsCursor.getColumnIndex("listId")));
			item.setName(itemsCursor.getString(itemsCursor.getColumnIndex("name")));
			// Booleans are stored as integers. Only exactly 1 reads as true; 0 or any other value
			// reads as false.
			item.setIsAd(itemsCursor.getInt(itemsCursor.getColumnIndex("isAd")) == 1 ? true : false);
			item.setStartDate(itemsCursor.getString(itemsCursor.getColumnIndex("startDate")));
			item.setEndDate(itemsCursor.getString(itemsCursor.getColumnIndex("endDate")));
			item.setChecked(itemsCursor.getInt(itemsCursor.getColumnIndex("isChecked")) == 1 ? true : false);
			item.setOutOfStock(itemsCursor.getInt(itemsCursor.getColumnIndex("isOutOfStock")) == 1 ? true : false);
			item.setQuantity(itemsCursor.getInt(itemsCursor.getColumnIndex("quantity")));
			item.setNote(itemsCursor.getString(itemsCursor.getColumnIndex("note")));
			item.setImage(itemsCursor.getString(itemsCursor.getColumnIndex("image")));

			items.add(item);

			itemsCursor.moveToNext();
		}
		itemsCursor.close();

		closeDatabase();

		return items;
	}

	/**
	 * Get a specific shopping list item based off of the item's id.
	 * 
	 * @param itemID - The primary key id of the shopping list item being searched for in the database.
	 * @param ctx - The {@link Context} from which the call is coming.
	 * @return - The shopping list item that was returned from the database.
	 */
	public static ShoppingListItem getItem(long itemID, Context ctx)
	{
		openDatabase(ctx);

		Cursor c = mDbHelper.getShoppingListItem(itemID);

		// Same column mapping as getAllItemsByList, so a column change must be made in both
		// places.
		ShoppingListItem item = new ShoppingListItem(null);
		item.setId(c.getLong(c.getColumnIndex("_id")));
		item.setListId(c.getLong(c.getColumnIndex("listId")));
		item.setName(c.getString(c.getColumnIndex("name")));
		item.setIsAd(c.getInt(c.getColumnIndex("isAd")) == 1 ? true : false);
		item.setStartDate(c.getString(c.getColumnIndex("startDate")));
		item.setEndDate(c.getString(c.getColumnIndex("endDate")));
		item.setChecked(c.getInt(c.getColumnIndex("isChecked")) == 1 ? true : false);
		item.setOutOfStock(c.getInt(c.getColumnIndex("isOutOfStock")) == 1 ? true : false);
		item.setQuantity(c.getInt(c.getColumnIndex("quantity")));
		item.setNote(c.getString(c.getColumnIndex("note")));
		item.setImage(c.getString(c.getColumnIndex("image")));

		c.close();

		closeDatabase();

		return item;
	}

}
