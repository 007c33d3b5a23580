package com.ixtaren.android.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Stores - This class is used to deserialize a list of stores.
 * 
 * @see Store
 * 
 *
 */
@Root(strict = false)
public class Stores
{
  /**
   * Inline list with no wrapper element. It is null, not empty, when no store entries appear.
   */
  @ElementList(inline = true, required = false)
  private List<Store> stores;

  public List<Store> getStores()
  {
    return stores;
  }
}
