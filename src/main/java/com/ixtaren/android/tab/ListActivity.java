/*
 * Shows the saved shopping lists, lets the user add lists through a popup dialog, rename and
 * delete them in an edit mode, and open a list's products with a tap. Three static lists are kept
 * in step by index: the ShoppingList objects, their names for duplicate checks, and a per-row
 * View.VISIBLE or View.GONE flag for the delete button. Because they are static, they outlive
 * activity recreation. onCreate reloads them from storage only on a fresh start or when they are
 * null, and onDestroy releases them when finishing. Adding and deleting change storage first and
 * touch the lists only on success, while renaming changes the lists first and saves them when edit
 * mode ends.
 */
package com.ixtaren.android.tab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;
import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.model.ShoppingList;
import com.ixtaren.android.shop.DetailsActivity;
import com.ixtaren.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for Shopping Lists Screen
 *
 */
public class ListActivity extends MainActivity implements AdapterView.OnItemClickListener{

    private ShopListAdapter listAdapter;
    /**
     * Index i of this list, shoppingListsNames and showDeleteList describe the same row, and each
     * add or remove below touches all three so positions stay aligned.
     */
    private static List<ShoppingList> shopLists; //Lists with their products
    private static List<String> shoppingListsNames; //Only the list names for faster access and verification
    private static List<Integer> showDeleteList; //Which delete button must be displayed. 0 display, 8 does not
    /**
     * Static, so the mode survives recreation, and onCreate sets the edit button's label from it.
     */
    private static boolean isEditing = false; //Whether the lists are in edit mode
    private Dialog mAddListPopup;
    private AmazingListView mListView;
    private TextView mEditButton;
    /**
     * It is cleared by the next focus change on a row's name field.
     */
    private static boolean hasDeleted = false; //Whether a list was just deleted, so the lost focus does not save its name
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_list);
        
		// Cancel and create buttons
        mAddListPopup = new Dialog(this);         
        // The popup is built once and reused with show and hide, and addMoreShoppingList clears
        // its name field before each show.
        mAddListPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAddListPopup.setContentView(R.layout.shop_list_add_popup);
        mAddListPopup.findViewById(R.id.shop_list_cancel).setOnClickListener(new View.OnClickListener() {

   			@Override
   			public void onClick(View v) {
   				// hide keeps the dialog so the same instance can be shown again.
   				mAddListPopup.hide(); 	
   			}
   		});
        
         mAddListPopup.findViewById(R.id.shop_list_create).setOnClickListener(new View.OnClickListener() {
            	
           	 @Override
           	 public void onClick(View v) {
           		 ShoppingList shoppingList = new ShoppingList();

           		 EditText name = (EditText) mAddListPopup.findViewById(R.id.shop_list_name_input);
           		 
            	 String nameValue =  name.getText().toString();
            	 
            	 if(!nameValue.equals("")){ //For valid names
            	 
            		 // Both the typed text and the text with " List" appended are checked, so
            		 // typing "Party" is refused when "Party List" exists, and so is typing "Party
            		 // List".
            		 if(!shoppingListsNames.contains(nameValue) && !shoppingListsNames.contains(nameValue+" List")){
        		 
    	           		 // The suffix is always appended, so a typed "Party" is stored as "Party
    	           		 // List".
    	           		 shoppingList.setName(nameValue + " List"); 
    	           		 
    	           		 // The lists and the adapter change only after a successful save, and on
    	           		 // failure the popup stays open with the typed name.
    	           		 if(shoppingList.save(ListActivity.this)){
    	           			 shopLists.add(shoppingList);
    	           			 listAdapter.notifyDataSetChanged();
    	           			 shoppingListsNames.add(nameValue+" List"); 
    	       				
    	       				 mAddListPopup.hide();
    	           			 showDeleteList.add(View.GONE); //Create delete button hidden
    	       			 }else{ //Error when save
    	       				 AlertDialog.Builder builder = new AlertDialog.Builder(ListActivity.this);
    	       	       		 builder.setMessage("Error on create. Try Again")
    	       	       		 .setCancelable(true)
    	       	       		 .setPositiveButton("Ok",null);
    	       				 
    	       				 AlertDialog alert = builder.create();
    	       				 alert.show();
    	       			 }
            		 }else{ //Name already in use
            			 	AlertDialog.Builder builder = new AlertDialog.Builder(ListActivity.this);
   	       	        		 builder.setMessage("Shopping list name already in use")
   	       	        		 .setCancelable(true)
   	       	        		 .setPositiveButton("Ok",null);
   		       				 
   		       				 AlertDialog alert = builder.create();
   		       				 alert.show(); 		 
            		 }
            	 
            	 }else{ //For blank names
            	 	AlertDialog.Builder builder = new AlertDialog.Builder(ListActivity.this);
	       	       		 builder.setMessage("Invalid name for shopping list")
	       	       		 .setCancelable(true)
	       	       		 .setPositiveButton("Ok",null);
	       			 
	       			 AlertDialog alert = builder.create();
	       			 alert.show();
            	 }
   			
           	 }
           });
         
        mListView = (AmazingListView) findViewById(android.R.id.list);
        LinearLayout footerView = (LinearLayout) getLayoutInflater().inflate(R.layout.shop_list_btn_footer, mListView, false);
        // Not selectable: the footer holds its own buttons and is no list to open.
        mListView.addFooterView(footerView, null, false);
        mListView.setOnItemClickListener(this);
        // Lets the EditText inside each row take focus in edit mode, which the rename listener in
        // the adapter depends on.
        mListView.setItemsCanFocus(true);
        
        mEditButton = (TextView) findViewById(R.id.shop_list_edit_btn);
        // isEditing may still be true from before recreation, so the label follows it.
        if(isEditing){
        	 mEditButton.setText("Done");
        }else{
        	mEditButton.setText("edit shopping lists");
        }
        
        listAdapter = new ShopListAdapter();
        
        // The lists are loaded from storage on a fresh start, and on a restore after the process
        // was killed, which leaves the static lists null. On recreation they are still populated,
        // because onDestroy clears them only when finishing.
        if (savedInstanceState == null || shopLists == null) {
        	
        	
	        //Sets shoppingLists using saved lists
	        shopLists = ShoppingList.getAllShoppingLists(this);
	        shoppingListsNames = ShoppingList.getAllShoppingListsNames(this);
	            
	            
	    	// Every row starts with its delete button hidden, and the flags are sized from the
	    	// names list, which holds one entry per loaded list.
	    	showDeleteList = new ArrayList<Integer>();
	    	for(int i = 0; i < shoppingListsNames.size(); i++){
	    		showDeleteList.add(View.GONE);
	    	}
        }
        
        mListView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onDestroy(){
    	//If the activity is finishing, release the static lists
        if(this.isFinishing())
        {
        	// Null makes the next onCreate reload from storage, and getCount returns 0 until then.
        	shopLists = null;
        	shoppingListsNames = null;
        	showDeleteList = null;
        }
        super.onDestroy();
    }
    
    public void addMoreShoppingList(View v){
        
    	
    	EditText inputName = (EditText) mAddListPopup.findViewById(R.id.shop_list_name_input);
    	inputName.setText("");
        mAddListPopup.show();
        
    }
    
    public void editShoppingLists(View v){
    	// Entering edit mode resets every delete flag, so no row opens with its delete button
    	// already shown.
    	if(!isEditing){
    		mEditButton.setText("Done");
    		isEditing = true;
    		
    		for(int i = 0; i < shoppingListsNames.size(); i++){ //All delete buttons start hidden
    			showDeleteList.set(i, View.GONE);
    		}
    		
    	}else{
    		mEditButton.setText("edit shopping lists");
        	isEditing = false;
        	
        	InputMethodManager imm = (InputMethodManager)getSystemService(
        		      Context.INPUT_METHOD_SERVICE);
        	// The window token comes from a row's name field found in the activity's window, and
        	// it is used to close the soft keyboard.
        	imm.hideSoftInputFromWindow(findViewById(R.id.shop_list_name_input).getWindowToken(), 0);
        	
        	// Leaving edit mode is the point where edited names are saved. The field still being
        	// edited loses its focus first, so its listener copies the typed name.
        	mListView.clearFocus();
        	// Saves every list, not only the renamed ones.
        	updateShoppingListsNames();
    	}
    	
    	// Redraws the rows in the new mode, with name fields or with plain names.
    	listAdapter.notifyDataSetChanged();
    }
    
    public void updateShoppingListsNames(){
    	// Saving continues after a failure, and each failed save shows its own alert.
    	for(ShoppingList sp: shopLists){ //Update each name
    		System.out.println(sp.getId() + " " + sp.getName());
    		if(!sp.save(this)){ //Error when update
					 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	       	       		 builder.setMessage("Error on editing. Try Again")
	       	       		 .setCancelable(true)
	       	       		 .setPositiveButton("Ok",null);
						 
						 AlertDialog alert = builder.create();
						 alert.show();
    		}
    	}
    }
    
    
    /*
     *  Show-hide the delete button with animations
     */
    public void showDeleteButton(View v){
    	// The tapped view, the delete symbol and the delete button must share one LinearLayout
    	// parent, the row's container.
    	LinearLayout parent = (LinearLayout) v.getParent();
    	final ImageView deleteSymbol = (ImageView) parent.findViewById(R.id.delete_symbol);
    	final TextView deleteButton = (TextView) parent.findViewById(R.id.delete_button);
    	
    	Animation animationDelete;
    	Animation animationDeleteSymbol;
    	
    	// The current state is read from the button's visibility.
    	if( deleteButton.getVisibility() == View.GONE ){
    		animationDelete = AnimationUtils.loadAnimation(this,R.anim.btn_delete_show);
    		animationDeleteSymbol = AnimationUtils.loadAnimation(this,R.anim.btn_delete_rotate_clockwise);
    		// Shown at once so the show animation is visible, while hiding waits for
    		// onAnimationEnd so the hide animation plays before the button becomes GONE.
    		deleteButton.setVisibility(View.VISIBLE);
    		// Stored by row position so getAmazingView can restore it when the row is rebuilt or
    		// recycled.
    		showDeleteList.set(mListView.getPositionForView(parent),View.VISIBLE);
	    }else{
	    	animationDelete = AnimationUtils.loadAnimation(this,R.anim.btn_delete_hide);
            animationDelete.setAnimationListener(new Animation.AnimationListener(){
        		@Override
        		public void onAnimationEnd(Animation animation) {
        			deleteButton.setVisibility(View.GONE);
        		}
        		
        		@Override
        		public void onAnimationRepeat(Animation animation) {}

        		@Override
        		public void onAnimationStart(Animation animation) {}
        		});
	    	
	    	animationDeleteSymbol = AnimationUtils.loadAnimation(this,R.anim.btn_delete_rotate_anticlockwise);
            showDeleteList.set(mListView.getPositionForView(parent),View.GONE);
	    }
		
    	deleteButton.startAnimation(animationDelete);	     		
		deleteSymbol.startAnimation(animationDeleteSymbol);	
    }
    
    public void deleteShoppingList(View v){
	   // The position of the row that holds the tapped button.
	   int position = mListView.getPositionForView(v); //Get the list position
	   
	   // Storage is changed first, and on failure nothing in memory changes.
	   if(!shopLists.get(position).delete(this)){
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);
       		 builder.setMessage("Error on delete. Try Again")
       		 .setCancelable(true)
       		 .setPositiveButton("Ok",null);
			 
			 AlertDialog alert = builder.create();
			 alert.show();
			 return;
	   }
	   
	   //Delete in all lists
	   shopLists.remove(position);
	   showDeleteList.remove(position);
	   shoppingListsNames.remove(position);
	   // Set before the adapter is notified, because removing the row can take focus from its name
	   // field, and the focus listener must then skip writing that text into a position that now
	   // belongs to another list.
	   hasDeleted = true;
	   listAdapter.notifyDataSetChanged();
	   
       // Keeps at least one list, so deleting the last one saves a "Default List" in its place,
       // and that name is used as given, with no extra suffix.
       if(listAdapter.getCount() == 0){ //If there is not shopping lists, create the default list
				ShoppingList shoppingList = new ShoppingList();
	 			shoppingList.setName("Default List"); 
				
				if(shoppingList.save(this)){
				   	 shopLists.add(shoppingList);
					 listAdapter.notifyDataSetChanged();
					 shoppingListsNames.add("Default List"); 
					 showDeleteList.add(View.GONE);
				}else{ //Error when save
					 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	       	       		 builder.setMessage("Error on create. Try Again")
	       	       		 .setCancelable(true)
	       	       		 .setPositiveButton("Ok",null);
						 
					 AlertDialog alert = builder.create();
					 alert.show();
				}
		}
       
    }

    
    /*
     * Get into the shopping list to add products
     */
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {

		// position indexes shopLists directly, and the footer cannot reach here because it was
		// added as non-selectable.
		Intent i = new Intent(ListActivity.this, DetailsActivity.class);
	 	i.putExtra("list_id",shopLists.get(position).getId());
	 	i.putExtra("list_name",shopLists.get(position).getName());
	 	startActivity(i);
	}
	
	/*
	 * Shop List Adapter
	 */
	private class ShopListAdapter extends AmazingAdapter {
		
        @Override
        public int getCount() {
        	// shopLists is null after onDestroy releases it while finishing.
        	return shopLists == null ? 0 : shopLists.size();
        }
        
        @Override
        public Object getItem(int position) {
            return shopLists.get(position);
        }
 
        public long getItemId(int position) {
            // The row position is used as the id, so ids shift after a delete.
            return position;
        }
        
        /**
         * No paging, because all lists are loaded at once.
         */
        @Override
        protected void onNextPageRequested(int page) {
        }

        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep the delete button visibility of the position they showed before,
            // which the check further down corrects.
            View res = convertView;
            ShoppingList currentList = shopLists.get(position);
            
            if (res == null){
                res = getLayoutInflater().inflate(R.layout.shop_list_item, parent, false);
            }
        
            if(ListActivity.isEditing == true){
            	final EditText editInput = ((EditText) res.findViewById(R.id.shop_list_name_input));
            	editInput.setText(currentList.getName());
            	// The tag holds the position this row now shows, and the listener reads it only
            	// when focus is lost, so a recycled field writes to its current row.
            	editInput.setTag(position); 
            	editInput.requestFocusFromTouch();
            	
            	// Replaces any listener from an earlier bind of this recycled field.
            	editInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// The new name is stored as typed, without the " List" suffix or the blank
						// and duplicate checks of the create popup, and it reaches storage only
						// when edit mode ends, through updateShoppingListsNames.
						if(!hasFocus && !hasDeleted){ //If focus was lost, the new text must be saved
					    	String newName = ((EditText) v).getText().toString();
							ShoppingList sp = shopLists.get((Integer)editInput.getTag());
							sp.setName(newName); 
							shopLists.set((Integer)editInput.getTag(), sp);
					    	shoppingListsNames.set((Integer)editInput.getTag(),newName);
						}else if(hasDeleted){ //If focus was lost by delete, just update deleted flag
							hasDeleted = false;
						}
					}
				});
    			
            	res.findViewById(R.id.shop_list_name).setVisibility(View.GONE);
    			res.findViewById(R.id.shop_list_name_edit).setVisibility(View.VISIBLE);
	    		
	    		int showDelete = showDeleteList.get(position);
    			// Acts only on a mismatch, so a row recycled from a position with a VISIBLE button
    			// to one with a GONE flag is set to GONE and gets the anticlockwise rotation.
    			if (res.findViewById(R.id.delete_button).getVisibility() !=  showDelete){
	    			res.findViewById(R.id.delete_button).setVisibility(showDelete);
	    			Animation animationDeleteSymbol;
	    			if (showDelete == View.VISIBLE){
	    				animationDeleteSymbol = AnimationUtils.loadAnimation(ListActivity.this,R.anim.btn_delete_rotate_clockwise);
	    			}else{
	    				animationDeleteSymbol = AnimationUtils.loadAnimation(ListActivity.this,R.anim.btn_delete_rotate_anticlockwise);
	    			}
	    			// A zero duration makes the symbol jump to the end state instead of turning
	    			// visibly while the row is rebound.
	    			animationDeleteSymbol.setDuration(0);
	    			res.findViewById(R.id.delete_symbol).startAnimation(animationDeleteSymbol);
	    		}
            }
            else{
	            // Outside edit mode the row shows the plain name and hides the edit container.
	            Utils.setViewText((TextView) res.findViewById(R.id.shop_list_name), currentList.getName());            	
            	res.findViewById(R.id.shop_list_name).setVisibility(View.VISIBLE);
            	res.findViewById(R.id.shop_list_name_edit).setVisibility(View.GONE);
            }
            
            return res;
        }

        /**
         * The list has no sections or pinned headers, so this method and the section methods below
         * do nothing or return fixed values.
         */
        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
        }
        
        @Override
        protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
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
}
