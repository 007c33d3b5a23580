package com.ixtaren.android.model;

import android.content.Context;
import android.database.Cursor;

import com.ixtaren.android.util.ShoppingListDbAdapter;
import com.ixtaren.android.util.ShoppingListItemDbAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Class ShoppingList - Each instance is used map relational data from the SQLite database 
 * 
 * @see Product
 * @see Store
 *
 */
public class ShoppingList
{
  /**
   * The primary key for this shopping list.
   */
	private long id = -1;
  
  /**
   * The name of this shopping list.
   */
  private String name;

  /**
   * List of items that are contained in this shopping list.
   */
  private List<ShoppingListItem> items;

  /**
   * Handle to the ShoppingListDbAdapter for CRUD operations.
   */
  private static ShoppingListDbAdapter mDbHelper;

  /**
   * Handle to the ShoppingListItemDbAdapter for CRUD operations.
   */
  private static ShoppingListItemDbAdapter mDbItemHelper;

  /**
   * Return the id of this shopping list.
   * 
   * @return The primary key of this shopping list.
   */
	public long getId()
	{
		return id;
	}

	/**
   * Set the id of this shopping list.
   * 
   * @param id - The id of this shopping list.
   */
	private void setId(long id)
	{
		// Only this class assigns ids, taken from database rows or inserts.
		this.id = id;
	}

  /**
   * Return the name of this shopping list.
   * 
   * @return The name of this shopping list.
   */
  public String getName()
  {
    return name;
  }
  
  /**
   * Set the name of this shopping list.
   * 
   * @param name - The name of this shopping list.
   */
  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * Return all the items associated with this shopping list.
   * 
   * @return List of {@link ShoppingListItem} objects associated with this shopping list.
   */
  public List<ShoppingListItem> getItems()
  {
    return items;
  }

  /**
   * Set the items for this shopping list.
   * 
   * @param items - List of {@link ShoppingListItem}
   */
  public void setItems(List<ShoppingListItem> items)
  {
    this.items = items;
  }

  /**
   * Helper method to initialization the ShoppingListDbAdapter and ShoppingListItemDbAdapter, and 
   * open a database connection.
   * 
   * @param ctx - The {@link Context} from which the call is coming.
   * 
   * @see ShoppingListDbAdapter
   * @see ShoppingListItemDbAdapter
   */
  private static void openDatabase(Context ctx)
  {
    // Each call builds fresh adapters in the shared static fields. Every public method here opens
    // and closes within itself, so no connection outlives its call.
    mDbHelper = new ShoppingListDbAdapter(ctx);
    mDbHelper.open();

    mDbItemHelper = new ShoppingListItemDbAdapter(ctx);
    mDbItemHelper.open();
  }

  /**
   * Helper method to close the open database connections.
   */
  private static void closeDatabase()
  {
    // Closes whichever adapters the most recent openDatabase stored.
    mDbHelper.close();
    mDbItemHelper.close();
  }

  /**
   * Get all the shopping lists from the local database.
   * 
   * @param ctx - The {@link Context} from which the call is coming.
   * @return List of shopping lists that were returned from the database.
   */
  public static List<ShoppingList> getAllShoppingLists(Context ctx)
  {
    openDatabase(ctx);

    List<ShoppingList> shoppingLists = new ArrayList<ShoppingList>();

    Cursor allShoppingLists = mDbHelper.getAllShoppingLists();
    // On an empty cursor moveToFirst leaves it after the last row, so the loop body never runs.
    allShoppingLists.moveToFirst();

    while (!allShoppingLists.isAfterLast())
    {
      ShoppingList sp = new ShoppingList();
      sp.setId(allShoppingLists.getLong(allShoppingLists
          .getColumnIndex("_id")));
      sp.setName(allShoppingLists.getString(allShoppingLists
          .getColumnIndex("name")));

      shoppingLists.add(sp);

      allShoppingLists.moveToNext();
    }
    // The cursor is closed before a default list may be inserted.
    allShoppingLists.close();

    // An empty database always yields one list: a "Default List" row is inserted and returned. If
    // that insert fails, the returned list is empty.
    if (shoppingLists.size() == 0)
    {
      ShoppingList sp = new ShoppingList();
      sp.setName("Default List");
      long listId = mDbHelper.createShoppingList(sp.getName());
      if (listId > -1)
      {
        sp.setId(listId);
        shoppingLists.add(sp);
      }
    }

    closeDatabase();

    return shoppingLists;
  }

  /**
   * Helper method to find out if there are any store specific items in any of the shopping lists.
   * @param ctx - The {@link Context} from which the call is coming.
   * @return True if there are any store items in any of the shopping lists, False if no store items are found.
   */
  public static boolean checkForStoreSpecificItems(Context ctx)
  {
    // This may insert the default list as a side effect. Each list then opens and closes its own
    // item connection.
    List<ShoppingList> shoppingLists = getAllShoppingLists(ctx);
    
    for (ShoppingList shoppingList : shoppingLists)
    {
      List<ShoppingListItem> items = ShoppingListItem.getAllItemsByList(shoppingList.getId(), ctx);
      if (items != null)
      {
        for (ShoppingListItem item : items)
        {
            // Only ad items count as store-specific, and the first one found ends the search.
            if (item != null && item.isAd() == true)
            {
                return true;
            }
        }
      }
    }
    
    return false;
  }
  
  /**
   * Get the name of all saved shopping lists.
   * 
   * @param ctx - The {@link Context} from which the call is coming.
   * @return List of names for each shopping list in the local database.
   */
  public static List<String> getAllShoppingListsNames(Context ctx)
  {
    openDatabase(ctx);

    List<String> listsNames = new ArrayList<String>();

    Cursor allShoppingLists = mDbHelper.getAllShoppingLists();
    allShoppingLists.moveToFirst();

    while (!allShoppingLists.isAfterLast())
    {
      listsNames.add(allShoppingLists.getString(allShoppingLists
          .getColumnIndex("name")));
      allShoppingLists.moveToNext();
    }
    allShoppingLists.close();

    // Uses the same name as getAllShoppingLists, so whichever method runs first seeds the one
    // default row and a later call finds it.
    if (listsNames.size() == 0)
    {
      long id = mDbHelper.createShoppingList("Default List");
      if (id > -1)
      {
        listsNames.add("Default List");
      }
    }

    closeDatabase();

    return listsNames;
  }

  /**
   * Get a specific shopping list that matches the id that was passed in.
   * 
   * @param ctx - The {@link Context} from which the call is coming.
   * @param id - The id of the shopping list to retrieve from the database.
   * @return A {@link ShoppingList} that has the corresponding id found in the local database. 
   */
  public static ShoppingList getShoppingList(Context ctx, long id)
  {
    openDatabase(ctx);

    Cursor cShopList = mDbHelper.getShoppingList(id);

    ShoppingList sp = null;

    if (!cShopList.isAfterLast())
    {
      sp = new ShoppingList();
      sp.setId(cShopList.getLong(cShopList
          .getColumnIndex("_id")));
      sp.setName(cShopList.getString(cShopList
          .getColumnIndex("name")));
    }

    cShopList.close();
    closeDatabase();

    return sp;
  }

  /**
   * Save the current instance to the local database. If it does not currently have an id, then it will be
   * created in the local database. id it does have an id, then it will be updated in the local database.
   *  
   * @param ctx - The {@link Context} from which the call is coming.
   * @return False if the save to the database fails. True if the save or update was successfull.
   */
  public boolean save(Context ctx)
  {
    // An id above -1 means the row already exists, so 0 counts as saved. The default -1 means the
    // list was never stored.
    if (getId() > -1)
    {
      return update(ctx);
    }
    
    return create(ctx);
  }

  /**
   * Determine if this shopping list can be created in the database.
   * 
   * @param ctx - The {@link Context} from which the call is coming.
   * @return True if the create was successful, False otherwise.
   */
  public boolean create(Context ctx)
  {
    boolean ok = false;

    openDatabase(ctx);

    // The returned row id is stored even when it signals failure. A failed create therefore leaves
    // id at or below -1, and the next save tries create again.
    this.id = mDbHelper.createShoppingList(getName());
    if (this.id > -1)
    {
      ok = true;
    }

    closeDatabase();

    return ok;
  }

  /**
   * Determine if this shopping list can be updated in the local database.
   * 
   * @param ctx - The {@link Context} from which the call is coming.
   * @return True if update was successful, False otherwise.
   */
  public boolean update(Context ctx)
  {
    boolean result = false;

    openDatabase(ctx);
    result = mDbHelper.updateShoppingList(getId(), getName());
    closeDatabase();

    return result;
  }

  /**
   * Determine if this shopping list can be deleted from the local database.
   * 
   * @param ctx - The {@link Context} from which the call is coming.
   * @return True if the delete was successful, False otherwise.
   */
  public boolean delete(Context ctx)
  {
    openDatabase(ctx);

    // Items are removed only after the list row itself is deleted; if that delete fails, the items
    // stay untouched. The result reflects the list delete alone.
    if (mDbHelper.deleteShoppingList(this.getId()))
    {
      mDbItemHelper.deleteItems(this.getId());

      closeDatabase();

      return true;
    }

    closeDatabase();

    return false;
  }
}
