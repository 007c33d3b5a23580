/*
 * Shows one recipe in three switchable panes (ingredients, preparation and nutrition) and lets the
 * user add ingredients to a chosen shopping list or share the recipe by Facebook, Twitter or
 * email. The recipe comes in through the static recipe field, and onCreate fills every pane from
 * it once. Shopping-list state lives in static fields, so it outlives recreation of the activity.
 * The list spinner reloads that state, the add and remove handlers change it, and the adapter
 * reads it to decide whether each ingredient row shows its add button or its remove button;
 * onDestroy clears it only when the activity is finishing.
 */
package com.ixtaren.android.recipes;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.brirador.components.socialtwitter.SocialTwitter;
import br.com.brirador.components.socialtwitter.TwitterError;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SocialFacebook;
import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.model.Ingredient;
import com.ixtaren.android.model.Nutrition;
import com.ixtaren.android.model.Recipe;
import com.ixtaren.android.model.ShoppingList;
import com.ixtaren.android.model.ShoppingListItem;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.util.Utils;
import com.ixtaren.android.widget.ApplicationTextView;
import com.ixtaren.android.widget.AsyncImageView;
import com.ixtaren.android.widget.NoDefaultSpinner;
import com.ixtaren.android.widget.SegmentedControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own segmented control for pane switches and to the social spinner for share
 * choices; the shopping-list spinner gets a separate anonymous listener, so this class's
 * onItemSelected handles only sharing.
 */
public class RecipesDetailsActivity extends MainActivity implements SegmentedControl.OnSegmentChangeListener, AdapterView.OnItemSelectedListener {

	private RecipeDetailsAdapter		mListAdapter;
	private AmazingListView				mListView;
	private FrameLayout					mPreparationAndNutritionView;
	private LinearLayout				mPreparationView;
	private LinearLayout				mNutritionView;
	private SegmentedControl			mSegmentedControl;
    private NoDefaultSpinner            mSpinnerSocial;
    private Spinner                     mSpinnerLists;

    /**
     * Taken from the recipe in onCreate; the adapter, the preparation text and addAllItems all
     * iterate this same list, so row positions match its indexes.
     */
    private List<Ingredient>            mIngredients;
    /**
     * Display names for the shopping-list spinner, loaded together with lists so that a spinner
     * position indexes both.
     */
    private static List<String>         listNames;
    private static List<ShoppingList>   lists;
    /**
     * Index into lists of the shopping list that adds and removes go to; 0 on a fresh start and
     * reset to 0 when the activity finishes.
     */
    private static int                  spinnerListSelectedPosition;
    /**
     * Parallel to selectedIngredients: entry i is the name of item i, which lets a name lookup
     * find the stored item and its database id.
     */
    private static List<String>         selectedIngredientsNames;
    private static List<ShoppingListItem>   selectedIngredients;

	/**
	 * Must be assigned by the caller before this activity starts, because onCreate reads it at
	 * once; it is set back to null when the activity finishes.
	 */
	public static Recipe recipe;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recipe_details);

		((TextView) findViewById(R.id.header_title)).setText("Recipes");

        // Uses the static recipe directly, so a null recipe fails here before any view is filled.
        mIngredients = recipe.getIngredients();

		mListView = (AmazingListView) findViewById(R.id.recipes_ingredients);
		mPreparationAndNutritionView = (FrameLayout) findViewById(R.id.recipes_preparation_nutrition);
		mPreparationView = (LinearLayout) findViewById(R.id.recipes_preparation);
		mNutritionView = (LinearLayout) findViewById(R.id.recipes_nutrition);

		mSegmentedControl = (SegmentedControl) findViewById(R.id.segmented_control);
		mSegmentedControl.setOnSegmentChangeListener(this);
        String[] segments = {"INGREDIENTS","PREPARATION","NUTRITION"};
        mSegmentedControl.setItems(segments);
        mSegmentedControl.setSelectedSegmentIndex(0);

		// The header carries the title, source, serving size and image, so it scrolls with the
		// ingredient rows; it is added before setAdapter, which older ListView implementations
		// require.
		LinearLayout headerView = (LinearLayout) getLayoutInflater().inflate(R.layout.header_recipes_ingredients_list, null);
		mListView.addHeaderView(headerView);

		mListView.setAdapter(mListAdapter = new RecipeDetailsAdapter());
		// Must run after addHeaderView, because populateRecipeBasics finds the header's views
		// through mListView.
		populateRecipeBasics();
		mListAdapter.notifyDataSetChanged();

        mSpinnerSocial = (NoDefaultSpinner) findViewById(R.id.social_spinner);
        mSpinnerSocial.setOnItemSelectedListener(this);
        fillSpinner();

        // Shopping-list state is loaded only on a fresh start; after a configuration change the
        // static fields still hold the previous values, including the chosen list, so the user's
        // selection survives rotation.
        if (savedInstanceState == null) {
            RecipesDetailsActivity.listNames = ShoppingList.getAllShoppingListsNames(RecipesDetailsActivity.this);
            RecipesDetailsActivity.lists = ShoppingList.getAllShoppingLists(RecipesDetailsActivity.this);
            RecipesDetailsActivity.spinnerListSelectedPosition = 0;

            RecipesDetailsActivity.selectedIngredientsNames = new ArrayList<String>();
            RecipesDetailsActivity.selectedIngredients = new ArrayList<ShoppingListItem>();
            // Loads the items already in the first list so that rows for ingredients already on it
            // start with the remove button; this needs at least one shopping list, since
            // lists.get(0) is called unconditionally.
            for(ShoppingListItem item : ShoppingListItem.getAllItemsByList(RecipesDetailsActivity.lists.get(RecipesDetailsActivity.spinnerListSelectedPosition).getId(), RecipesDetailsActivity.this)){
                RecipesDetailsActivity.selectedIngredientsNames.add(item.getName());
                RecipesDetailsActivity.selectedIngredients.add(item);
            }
        }

        mSpinnerLists = (Spinner) findViewById(R.id.recipes_shop_lists);
        // The spinner adapter wraps the static listNames list, so its entries follow the order of
        // lists, and the listener below can use a position to index lists.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, RecipesDetailsActivity.listNames){
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // Each row rendered by the spinner gets the bundled Rockwell Bold font and the
                // dark gray text color.
                Typeface externalFont=Typeface.createFromAsset(getAssets(), "fonts/Rockwell Bold.ttf");
                ((TextView) v).setTypeface(externalFont);
                ((TextView) v).setTextColor(getResources().getColor(R.color.bkg_dark_gray));
                return v;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerLists.setAdapter(adapter);
        mSpinnerLists.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Switching lists rebuilds both parallel selection lists from the newly chosen list's
            // stored items. It then refreshes the adapter so that every row's add or remove button
            // reflects membership in that list.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                RecipesDetailsActivity.spinnerListSelectedPosition = position;

                RecipesDetailsActivity.selectedIngredients = new ArrayList<ShoppingListItem>();
                RecipesDetailsActivity.selectedIngredientsNames = new ArrayList<String>();
                for(ShoppingListItem item : ShoppingListItem.getAllItemsByList(RecipesDetailsActivity.lists.get(RecipesDetailsActivity.spinnerListSelectedPosition).getId(), RecipesDetailsActivity.this)){
                    RecipesDetailsActivity.selectedIngredientsNames.add(item.getName());
                    RecipesDetailsActivity.selectedIngredients.add(item);
                }
                RecipesDetailsActivity.this.mListAdapter.notifyDataSetChanged();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A spinner starts at position 0, so a restored non-zero choice has to be applied
        // explicitly after recreation.
        if(spinnerListSelectedPosition != 0) mSpinnerLists.setSelection(RecipesDetailsActivity.spinnerListSelectedPosition);


        populateRecipePreparation();
		populateRecipeNutrition();

        // The activity count is incremented only on a fresh start and decremented in onDestroy
        // only when finishing, so a rotation does not change the count.
        if (savedInstanceState == null){
            GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();       // Google Analytics
            GoogleAnalyticsTracker.getInstance().trackPageView("/Recipe Detail Screen");
        }
	}

	@Override
	protected void onDestroy() {
        // isFinishing separates a real exit from a configuration-change destroy; clearing the
        // statics only on exit keeps them for the recreated instance and forces the next launch to
        // reload them.
        if(this.isFinishing()){
            RecipesDetailsActivity.recipe = null;
            RecipesDetailsActivity.listNames = null;
            RecipesDetailsActivity.lists = null;
            RecipesDetailsActivity.selectedIngredientsNames = null;
            RecipesDetailsActivity.selectedIngredients = null;
            RecipesDetailsActivity.spinnerListSelectedPosition = 0;
            GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();       // Google Analytics
        }
		super.onDestroy();
	}
	
	@Override
	public void onSegmentChangeListener(SegmentedControl segmentedControl, int index) {
		// Index values follow the segment order set in onCreate: 0 shows the ingredient list, 1
		// shows preparation and 2 shows nutrition. The last two share one frame and toggle its
		// children.
		switch (index) {
		case 0:
			mListView.setVisibility(View.VISIBLE);
			mPreparationAndNutritionView.setVisibility(View.GONE);
            GoogleAnalyticsTracker.getInstance().trackEvent("Recipe Detail Screen", String.format("%s/%s", "Recipe Detail Screen", "Ingredients Button Tapped"), "", 1);   // Google Analytics
			break;
		case 1:
			mListView.setVisibility(View.GONE);
			mPreparationAndNutritionView.setVisibility(View.VISIBLE);
			mPreparationView.setVisibility(View.VISIBLE);
			mNutritionView.setVisibility(View.GONE);
            GoogleAnalyticsTracker.getInstance().trackEvent("Recipe Detail Screen", String.format("%s/%s", "Recipe Detail Screen", "Preparation Button Tapped"), "", 1);  // Google Analytics
			break;
		case 2:
			mListView.setVisibility(View.GONE);
			mPreparationAndNutritionView.setVisibility(View.VISIBLE);
			mPreparationView.setVisibility(View.GONE);
			mNutritionView.setVisibility(View.VISIBLE);
            GoogleAnalyticsTracker.getInstance().trackEvent("Recipe Detail Screen", String.format("%s/%s", "Recipe Detail Screen", "Nutrition Button Tapped"), "", 1); // Google Analytics
			break;
		}
	}


    /**
     * The title, source, serving and image views exist twice under the same ids, once in the list
     * header and once in the preparation and nutrition frame. Each copy is found by searching
     * within its own container, and both are filled with the same data.
     */
    private void populateRecipeBasics(){

        // Feed recipe title
        ((ApplicationTextView) mListView.findViewById(R.id.recipe_title)).setText(recipe.getTitle());
        ((ApplicationTextView) mListView.findViewById(R.id.recipe_source)).setText(recipe.getSource());
        ((ApplicationTextView) mListView.findViewById(R.id.recipe_serves)).setText(recipe.getServingSize());

        AsyncImageView image = (AsyncImageView) mListView.findViewById(R.id.image);
        image.setImageURL(recipe.getImage());
        image.loadImage();

        // Populate Preparation and Nutrition View
        ((ApplicationTextView) mPreparationAndNutritionView.findViewById(R.id.recipe_title)).setText(recipe.getTitle());
        ((ApplicationTextView) mPreparationAndNutritionView.findViewById(R.id.recipe_source)).setText(recipe.getSource());
        ((ApplicationTextView) mPreparationAndNutritionView.findViewById(R.id.recipe_serves)).setText(recipe.getServingSize());

        AsyncImageView prepNutImage = (AsyncImageView) mPreparationAndNutritionView.findViewById(R.id.image);
        prepNutImage.setImageURL(recipe.getImage());
        prepNutImage.loadImage();
    }

    private void populateRecipePreparation(){

        Utils.setViewText((TextView) findViewById(R.id.recipe_prep_time), recipe.getTimePrep());
        Utils.setViewText((TextView) findViewById(R.id.recipe_cook_time), recipe.getTimeCook());

        // Builds one block of text with each formatted ingredient followed by " \n", for example
        // "2 cup - flour \nsalt \n" for two ingredients, one of them without a unit.
        String ingredients = "";
        for(Ingredient ingredient : mIngredients){
            String ingredientName = getFullIngredientName(ingredient);
            ingredients = String.format("%s%s \n", ingredients, ingredientName);
        }

        Utils.setViewText((TextView) findViewById(R.id.recipe_preparation_ingredients), ingredients);

        // Set Preparation
        Utils.setViewText((TextView) findViewById(R.id.recipe_preparation_instructions), recipe.getPreparation());
    }

    /**
     * Types and values go to two separate text views, one line per nutrition entry in the same
     * order, so the two columns line up row by row.
     */
    private void populateRecipeNutrition(){

        // Populate Nutrition View Parts
        String types = "";
        String values = "";
        System.out.println("Nutritions de " + recipe.getTitle() + " : " + recipe.getNutritions());
        // When the recipe has no nutrition list, both text views keep whatever the layout gives
        // them.
        if(recipe.getNutritions() != null){
            System.out.println("Tem nutritions");
            for(Nutrition nu : recipe.getNutritions()){
                types = String.format("%s%s \n", types, nu.getType());
                values = String.format("%s%s \n", values, nu.getQuantity());
            }
            System.out.println("types:" + types);
            System.out.println("values:" + values);
            Utils.setViewText((TextView) findViewById(R.id.recipe_nutrition_types), types);
            Utils.setViewText((TextView) findViewById(R.id.recipe_nutrition_values), values);
        }
    }

    /**
     * Opens the social spinner's dropdown as if it were tapped, so the share choice comes back
     * through onItemSelected below.
     */
    public void shareClicked(View v) {
        this.mSpinnerSocial.performClick();
        GoogleAnalyticsTracker.getInstance().trackEvent("Recipe Detail Screen", String.format("%s/%s", "Recipe Detail Screen", "Share Tapped"), "", 1);  // Google Analytics
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the order of entries in fillSpinner: 0 is Facebook, 1 is Twitter and 2
        // is Email. Changing either list means changing both.
        switch (position){
        case 0: // Facebook
            GoogleAnalyticsTracker.getInstance().trackEvent("Recipe Detail Screen", String.format("%s/%s", "Recipe Detail Screen", "Share Tapped"), String.format("%s/%s/%s", "Recipe Detail Screen", "Share Tapped", "Facebook"), 1);  // Google Analytics

            Bundle bundle = new Bundle();
            // The Facebook, Twitter and email branches all share the same text, built from the
            // recipe's title and URL.
            bundle.putString("message", String.format("Look what I found on my Maple Grocers Mobile App: %s - %s", recipe.getTitle(), recipe.getUrl()));
            bundle.putString("link", recipe.getUrl());

            SocialFacebook socialFacebook = new SocialFacebook(this);
            // Only the error and completion callbacks give feedback; a dialog error or a cancel
            // closes silently.
            socialFacebook.postOnFeed(this, bundle, new Facebook.DialogListener() {

                @Override
                public void onFacebookError(FacebookError e) {
                    // The dialog is posted with runOnUiThread so that it is shown on the UI thread
                    // whichever thread the library calls back on. Any FacebookError is reported to
                    // the user as an already-shared recipe.
                    runOnUiThread(new Runnable() {
                        public void run() {
                         AlertDialog.Builder builder = new AlertDialog.Builder(RecipesDetailsActivity.this);
                             builder.setMessage("You have already shared this recipe")
                                        .setCancelable(true)
                                        .setPositiveButton("Ok",null);
                               AlertDialog alert = builder.create();
                               alert.show();
                            }
                        });
                }

                @Override
                public void onError(DialogError e) {
                }

                @Override
                public void onComplete(Bundle values) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(RecipesDetailsActivity.this);
                               builder.setMessage("Recipe shared into your Facebook wall!")
                                .setCancelable(true)
                                .setPositiveButton("Ok",null);
                               AlertDialog alert = builder.create();
                               alert.show();
                            }
                        });
                }

                @Override
                public void onCancel() {
                }
            });
            break;
        case 1: // Twitter
            GoogleAnalyticsTracker.getInstance().trackEvent("Recipe Detail Screen", String.format("%s/%s", "Recipe Detail Screen", "Share Tapped"), String.format("%s/%s/%s", "Recipe Detail Screen", "Share Tapped", "Twitter"), 1);   // Google Analytics

            SocialTwitter socialTwitter = new SocialTwitter(this);
            socialTwitter.postStatus(String.format("Look what I found on my Maple Grocers Mobile App: %s - %s", recipe.getTitle(), recipe.getUrl()), new br.com.brirador.components.socialtwitter.SocialTwitter.DialogListener() {

                @Override
                public void onTwitterError(TwitterError e) {
                    // Any TwitterError is shown to the user as a duplicate tweet, and the dialog
                    // is posted to the UI thread just as in the Facebook callbacks.
                    runOnUiThread(new Runnable() {
                        public void run() {
                         AlertDialog.Builder builder = new AlertDialog.Builder(RecipesDetailsActivity.this);
                             builder.setMessage("You can't tweet the same recipe twice!")
                                .setCancelable(true)
                                .setPositiveButton("Ok",null);
                               AlertDialog alert = builder.create();
                               alert.show();
                            }
                        });
                }

                @Override
                public void onError(br.com.brirador.components.socialtwitter.DialogError e) {
                }

                @Override
                public void onComplete(Bundle values) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(RecipesDetailsActivity.this);
                               builder.setMessage("Recipe posted into your twitter account")
                                .setCancelable(true)
                                .setPositiveButton("Ok",null);
                               AlertDialog alert = builder.create();
                               alert.show();
                            }
                        });
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onMaxCharactersError() {
                    // Called by the Twitter component when the status text is too long; the title
                    // and URL set that length, so long titles reach this path.
                    runOnUiThread(new Runnable() {
                        public void run() {
                         AlertDialog.Builder builder = new AlertDialog.Builder(RecipesDetailsActivity.this);
                             builder.setMessage("Your tweet cannot have more than 140 characters.")
                                .setCancelable(true)
                                .setPositiveButton("Ok",null);
                               AlertDialog alert = builder.create();
                               alert.show();
                            }
                        });

                }
            });
            break;
        case 2: // Email
            GoogleAnalyticsTracker.getInstance().trackEvent("Recipe Detail Screen", String.format("%s/%s", "Recipe Detail Screen", "Share Tapped"), String.format("%s/%s/%s", "Recipe Detail Screen", "Share Tapped", "Email"), 1);   // Google Analytics

            // ACTION_SEND with a text/plain type and a chooser lets the user pick any app that
            // handles plain text; when no app does, the exception below turns into a toast.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Message from Maple Grocers (Mobile App)");
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format("Look what I found on my Maple Grocers Mobile App: %s - %s", recipe.getTitle(), recipe.getUrl()));
            try {
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            }
            catch (ActivityNotFoundException ex) {
                Toast.makeText(RecipesDetailsActivity.this, "There are no email clients installed.", Toast.LENGTH_LONG).show();
            }
            break;
        }
        // Rebuilding the adapter resets the spinner's selection, so choosing the same network
        // again is reported as a new selection instead of being ignored.
        fillSpinner();
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Creates a fresh adapter on every call; the order of the three entries is what the switch in
     * onItemSelected relies on.
     */
    private void fillSpinner(){
        List<String> arr = new ArrayList<String>();
        arr.add("Facebook");
        arr.add("Twitter");
        arr.add("Email");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item, arr);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerSocial.setAdapter(adapter);

    }

    public void addAllItems(View v){
        String toasterMessage = "You added all ingredients to your shopping list";
        // Every item is written to the list currently chosen in the shopping-list spinner.
        long listId = RecipesDetailsActivity.lists.get(RecipesDetailsActivity.spinnerListSelectedPosition).getId();
        for(Ingredient ing : RecipesDetailsActivity.this.mIngredients){
            // Names already on the list are skipped, which also keeps duplicate ingredient names
            // from being added twice, because the first add puts the name into the list.
            if(!RecipesDetailsActivity.selectedIngredientsNames.contains(ing.getName())){
                ShoppingListItem listItem = new ShoppingListItem();
                listItem.setName(ing.getName());
                listItem.setQuantity(1);
                listItem.setListId(listId);
                // A failed create leaves the selection lists untouched and changes the message,
                // but the loop goes on. With three ingredients, one of them already listed and one
                // failing, a single item is added and the user sees the error message.
                if (listItem.create(this)) {
                    RecipesDetailsActivity.selectedIngredientsNames.add(ing.getName());
                    RecipesDetailsActivity.selectedIngredients.add(listItem);
                } else {
                    toasterMessage = "Error. Try Again.";
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(toasterMessage).setCancelable(true).setPositiveButton("Ok", null);
        AlertDialog alert = builder.create();
        alert.show();
        // Rows are redrawn from the updated selection lists, so every newly added ingredient swaps
        // to its remove button.
        RecipesDetailsActivity.this.mListAdapter.notifyDataSetChanged();
    }

    public void addIngredient(View v) {

        ShoppingListItem listItem = new ShoppingListItem();
        // The name tag was put on the add button by getAmazingView, so this needs a button bound
        // by the adapter.
        listItem.setName((String) v.getTag(R.id.ingredient_name));
        listItem.setQuantity(1);
        listItem.setListId(RecipesDetailsActivity.lists.get(RecipesDetailsActivity.spinnerListSelectedPosition).getId());

        String toasterMessage;
        if (listItem.create(this)) {
            RecipesDetailsActivity.selectedIngredientsNames.add((String) v.getTag(R.id.ingredient_name));
            RecipesDetailsActivity.selectedIngredients.add(listItem);

            // The add and remove buttons are siblings in the same row layout. On success, the row
            // is updated in place without refreshing the adapter.
            LinearLayout parent = (LinearLayout)v.getParent();
            (parent.findViewById(R.id.remove_item_button)).setVisibility(View.VISIBLE);
            v.setVisibility(View.GONE);
            (parent.findViewById(R.id.remove_item_button)).setTag(R.id.remove_item_button, listItem.getId());
            toasterMessage = "'" + listItem.getName() + "' added to your shopping list";
            GoogleAnalyticsTracker.getInstance().trackEvent("Recipe Detail Screen", String.format("%s/%s", "Recipe Detail Screen", "Product Added"), String.format("%s/%s/%s", "Recipe Detail Screen", "Product Added", listItem.getName()), 1);     // Google Analytics
        } else {
            toasterMessage = "Error. Try Again.";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(toasterMessage).setCancelable(true).setPositiveButton("Ok", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void removeIngredient(View v){
        ShoppingListItem listItem = new ShoppingListItem();
        // Only the id is set, since delete needs just that; the id comes from the tag written by
        // addIngredient or getAmazingView.
        listItem.setId((Long) v.getTag(R.id.remove_item_button));

        String toasterMessage;
        if (listItem.delete(this)) {
            // Both lists share indexes, so locate the entry by ingredient name
            int index = RecipesDetailsActivity.selectedIngredientsNames.indexOf(v.getTag(R.id.ingredient_name));
            if (index >= 0) {
                RecipesDetailsActivity.selectedIngredientsNames.remove(index);
                RecipesDetailsActivity.selectedIngredients.remove(index);
            }
            // On success, the row shows its add button again; on failure, the selection lists and
            // the buttons stay as they were.
            LinearLayout parent = (LinearLayout)v.getParent();
            (parent.findViewById(R.id.add_item_button)).setVisibility(View.VISIBLE);
            v.setVisibility(View.GONE);

            toasterMessage = "Product removed from your shopping list";
        } else {
            toasterMessage = "Error. Try Again.";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(toasterMessage).setCancelable(true).setPositiveButton("Ok", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

	private class RecipeDetailsAdapter extends AmazingAdapter {

		@Override
		public int getCount() {
			// A missing ingredient list gives an empty list instead of an exception.
			return mIngredients == null ? 0 : mIngredients.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself and not an ingredient; rows read mIngredients directly
			// by position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		protected void onNextPageRequested(int page) {
		}

		@Override
		protected void bindSectionHeader(View view, int position,
				boolean displaySectionHeader) {
		}

		@Override
		public View getAmazingView(int position, View convertView,
				ViewGroup parent) {

			final Ingredient currentIngredient = mIngredients.get(position);

			// Recycled row views are reused, which is why both branches below set the visibility
			// of both buttons instead of relying on the inflated defaults.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.recipe_ingredient_item, parent, false);
			}

			String name = getFullIngredientName(currentIngredient);

			// Fill info into view
			Utils.setViewText((TextView) convertView.findViewById(R.id.ingredient_name), name);

            // Membership is decided by plain ingredient name in the chosen list. The stored item
            // at the same index as the name supplies the id the remove button needs.
            if(selectedIngredientsNames.contains(currentIngredient.getName())){
                convertView.findViewById(R.id.add_item_button).setVisibility(View.GONE);
                convertView.findViewById(R.id.remove_item_button).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.remove_item_button).setTag(R.id.remove_item_button, selectedIngredients.get(selectedIngredientsNames.indexOf(currentIngredient.getName())).getId());
            } else {
                convertView.findViewById(R.id.add_item_button).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.remove_item_button).setVisibility(View.GONE);
            }
            // Each button is tagged with its row position and ingredient name on every bind, so
            // handlers see this row's data even after the view has been recycled for another row.
            convertView.findViewById(R.id.add_item_button).setTag(R.id.recipes_ingredients, position);
            convertView.findViewById(R.id.remove_item_button).setTag(R.id.recipes_ingredients, position);
            convertView.findViewById(R.id.add_item_button).setTag(R.id.ingredient_name, currentIngredient.getName());
            convertView.findViewById(R.id.remove_item_button).setTag(R.id.ingredient_name, currentIngredient.getName());

            return convertView;

		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
		}

		@Override
		public int getPositionForSection(int section) {
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return null;
		}
	}

    /**
     * Formats an ingredient as its quantity, unit and name, or the bare name when there is no
     * unit; both the ingredient rows and the preparation text use it.
     */
    private String getFullIngredientName(Ingredient currentIngredient){

        String name = "";
        if (currentIngredient.getUnit() != null) {

            // Casting truncates the fractional part, so 2.5 gives 2; the difference from the real
            // quantity decides below whether a whole number is printed.
            int qtd = (int) currentIngredient.getQuantity();

            // Quantities from 0 up to 0.0001 count as none and are left out, so 0 cup of flour
            // prints "cup - flour".
            if (currentIngredient.getQuantity() >= 0 && currentIngredient.getQuantity() <= .0001) {
                name = String.format("%s - %s", currentIngredient.getUnit(),
                        currentIngredient.getName());
            } else {

                // A fractional part above 0.0001 prints the double as it is, for example 1.5 gives
                // "1.5 cup - flour". Otherwise the truncated integer is used, so 2.0 and 2.00005
                // both give "2 cup - flour".
                if (currentIngredient.getQuantity() - qtd > .0001) {
                    name = String.format("%s %s - %s",
                            currentIngredient.getQuantity(),
                            currentIngredient.getUnit(),
                            currentIngredient.getName());
                } else {
                    name = String.format("%d %s - %s", qtd,
                            currentIngredient.getUnit(),
                            currentIngredient.getName());
                }
            }

        } else {
            // With no unit, the quantity is dropped as well and only the name is shown.
            name = currentIngredient.getName();
        }

        return name;
    }

}
