/*
 * Maps one recipe element with every field optional. recipeId is an int that reads as 0 when
 * absent, and the times and serving size stay raw strings. Ingredients and nutrition facts come as
 * wrapped lists of Ingredient and Nutrition entries and may be null. Fields declared after the
 * getters are mapped the same way, since Simple XML reads by annotation rather than by position in
 * the class. setTitle is the only setter.
 */
package com.ixtaren.android.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Recipe
{
    @Element(required=false)
    private int recipeId;

    @Element(required=false)
    private String servingSize;

    @Element(required=false)
    private String desc;

    @Element(required=false)
    private String timePrep;

    @Element(required=false)
    private String timeCook;

    @Element(required=false)
    private String image;
    
    @Element(required=false)
    private String source;
    
    @Element(required=false)
    private String title;

    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getImage() {
        return image;
    }
    
    public String getSource() {
        return source;
    }
    
    @Element(required=false)
    private String preparation;

    @Element(required=false)
    private String url;

    public int getRecipeId() {
        return this.recipeId;
    }

    public String getServingSize() {
        return this.servingSize;
    }

    public String getDesc() {
        return this.desc;
    }

    public String getTimePrep() {
        return this.timePrep;
    }

    public String getTimeCook() {
        return this.timeCook;
    }

    public String getPreparation() {
        return this.preparation;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Wrapped list: entries sit inside an ingredients element, not straight under the recipe.
     */
    @ElementList(required=false)
    private List<Ingredient> ingredients;
    @ElementList(required=false)
    private List<Nutrition> nutritions;
    
    
    public List<Ingredient> getIngredients()
    {
        return this.ingredients;
    }

    public List<Nutrition> getNutritions()
    {
        return this.nutritions;
    }
}
