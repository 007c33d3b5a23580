/*
 * Holds one gift card read from XML or filled through its setters, with every element optional.
 * balance is a float that reads as 0 when absent, and getGift returns the card number, whether it
 * was read or set by setGiftCardNumber.
 */
package com.ixtaren.android.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Giftcard
{
    @Element(required=false) private String id;
    @Element(required=false) private float balance;
    @Element(required=false) private String giftCardNumber;

    public String getId() {
        return this.id;
    }

    public float getBalance() {
        return this.balance;
    }
    
    public String getGift() {
    	return this.giftCardNumber;
    }
    
    public void setId(String id) {
    	this.id = id;
    }
    
    public void setBalance(float bal) {
    	this.balance = bal;
    }
    
    public void setGiftCardNumber(String number) {
    	this.giftCardNumber = number;
    }
}
