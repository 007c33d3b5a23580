/*
 * Describes one ad read from XML with Simple XML, where strict=false lets the reader skip elements
 * the class does not declare. adId is the only element that must be present, so a document without
 * it fails to read, while every other field stays null when its element is absent. Dates are kept
 * as the raw strings from the document. departments holds the nested Department entries inside a
 * wrapping element, and the getters return each field as stored.
 */
package com.ixtaren.android.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Ad
{
    @Element(required=true)
    private Integer adId;

    @Element(required=false)
    private String desc;

    @Element(required=false)
    private Integer storeCode;

    @Element(required=false)
    private String storeName;

    @Element(required=false)
    private String beginDate;

    @Element(required=false)
    private String endDate;    
    
    @Element(required=false)
    private String displayDate;    

    @Element(required=false)
    private Boolean approved;
    
    @Element(required=false)
    private Boolean specialOffer;
    
    @Element(required=false)
    private String type;
    
    @ElementList(required=false)
    private List<Department> departments;

    public Integer getAdId()
    {
        return adId;
    }

    public String getDesc()
    {
        return desc;
    }

    public Integer getStoreCode()
    {
        return storeCode;
    }

    public String getStoreName()
    {
        return storeName;
    }

    public String getBeginDate()
    {
        return beginDate;
    }

    public String getEndDate()
    {
        return endDate;
    }
    
    public String getDisplayDate()
    {
        return displayDate;
    }
    
    public Boolean getApproved()
    {
        return approved;
    }
    
    public Boolean getSpecialOffer()
    {
        return specialOffer;
    }
    
    public String getType()
    {
        return type;
    }
    
    public List<Department> getDepartments()
    {
        return departments;
    }
}
