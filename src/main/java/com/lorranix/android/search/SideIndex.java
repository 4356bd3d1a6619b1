/*
 * Alphabetical picker for a country, state or city, with a side strip of first letters that
 * scrolls the list. onCreate reads a SelectOption from the REFINEOPT extra, drops its "Select"
 * entry and lists the remaining values. onWindowFocusChanged groups those values into first-letter
 * sections and fills the strip. Touches and scroll gestures update the static touch point, and
 * scrollToTouchPosition turns that point into a list row. Tapping a row writes the choice into
 * AdvancedSearch's static fields and the session's extra params, then returns to AdvancedSearch.
 */
package com.lorranix.android.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.BaseActivity;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SelectOption;
import com.lorranix.android.config.AppResources.Colors;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.config.AppResources.LayoutIds;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.util.ProjectUtil;

import java.util.ArrayList;
import java.util.List;

		   public class SideIndex extends BaseActivity implements AdapterView.OnItemClickListener {
			   /**
			    * Rebuilt from items on every window focus change; each entry is {letter, first
			    * index, last index}.
			    */
			   private ArrayList<Object[]> sections = null ;
			   private String[] items = null;
			   /**
			    * Pixel height of the side strip, measured when focus changes.
			    */
			   private int viewHeight;
			   /**
			    * Stays 0 until the first focus change, and scrollToTouchPosition ignores touches
			    * while it is below 1.
			    */
			   private int sectionCount;
			   private int backgroundColor;
			   private int textColor;
			   
			   private SelectOption refineOptions;
			   private GestureDetector gestureDetector;
			   /**
			    * Static, so the touch point is shared by every instance. The strip's touch
			    * listener sets it and scroll gestures shift it.
			    */
			   private static float touchX ;
			   private static float touchY ;
			   private String optionType = null;
			   
			   // Each section holds its first letter, the index before its first item and its last item index
			   private ArrayList<Object[]> buildSections(String[] items) {
				   // Example: ["Apple","Avocado","Banana"] gives {"A",0,1} and {"B",2,2}. The
				   // middle value is pos-1, which is the first item's own index, because pos was
				   // set to i+1.
				   ArrayList<Object[]> result = new ArrayList<Object[]>();
				   int pos = 0;
				   String prevSection = "" ;
						   for (int i = 0; i < items.length; i++) {
						   // Every item must be non-empty or substring throws. Grouping is by
						   // first character and is case-sensitive, and a letter splits into
						   // separate sections unless its items are adjacent.
						   String section = items[i].substring(0,1);
						   if (! section.equals(prevSection)) {
							   // Closes the previous run. The first pass emits a placeholder for
							   // the initial "" prefix, which the removal below drops.
							   result.add(new Object[]{prevSection, pos-1, i-1});
							   pos = i+1 ;
							   prevSection = section;
						   }
						  }
						   // Closes the last run. With no items, only the placeholder is added and
						   // then removed, so the result is empty.
						   result.add(new Object[]{prevSection, pos-1, items.length-1});
						   if (result.size() > 0) {
							   result.remove(0) ; // inserted empty first record ;
						   }
				   return result;
			   }
			   
			   public void scrollToTouchPosition() {
				   if (sectionCount < 1) {
					   return;
				   }
				   ListView listView = (ListView) findViewById(Ids.ListView01);
				   	// Example: height 400 with 4 sections gives 100-pixel bands, so touchY 250
				   	// falls in band 2, which starts at 200.
				   	double pageHeight = viewHeight / (double) sectionCount;
				   	int currentSection = (int) (touchY / pageHeight);
				   	int topSectionPos = (int) (pageHeight * (double) currentSection) ;
					// A touch below the last band is held to the last section.
					currentSection = (currentSection > sectionCount - 1) ? (sectionCount - 1 ) : currentSection;
					Object obj[] = sections.get(currentSection);
					int sectionStartIndex = Integer.parseInt(obj[1].toString());
					// A local that shadows the field: the section's index span, at least 1 so a
					// single-item section never divides by zero.
					int sectionCount = Math.max(1, Integer.parseInt(obj[2].toString()) - sectionStartIndex);
					// Now find how much of the section is filled, and find the current section
					double rowAmount = pageHeight / (double) sectionCount;
					// Continuing the example with section {"C",10,19}: the span is 9, each row
					// gets about 11.1 pixels, and 10 + 50/11.1 selects row 14.
					int itemIndex = (int) (sectionStartIndex + (touchY - topSectionPos) / rowAmount);
					listView.setSelection(itemIndex);
			   }
			   
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Window features must be requested before setContentView.
	        requestWindowFeature(Window.FEATURE_NO_TITLE) ;
	        setContentView(LayoutIds.index_layout);
	        Intent intent = getIntent();
	        BrandTheme brandTheme = DataProvider.getBrandTheme();
	        backgroundColor = brandTheme != null ? brandTheme.getPrimaryColor() : getResources().getColor(Colors.app_background);
	        textColor = brandTheme != null ? brandTheme.getTextColor() : getResources().getColor(Colors.app_text_color);
	           
	           // The extra must hold a SelectOption, and its id chooses the COUNTRY, STATE or CITY
	           // branch in onItemClick.
	           refineOptions = (SelectOption) intent.getSerializableExtra("REFINEOPT");
	           optionType = refineOptions.id;
	        /* Removing DEFAULT */
	           String defKey = refineOptions.findKeyByValue("Select");
	           // Drops the placeholder entry, so list positions line up with the remaining
	           // options.
	           refineOptions.removeOption(defKey);
	           
	           List<String> lst = refineOptions.getValueList();
	       	   // List rows follow the value-list order, so a row position indexes refineOptions
	       	   // directly.
	       	   items = lst.toArray(new String[lst.size()]);
	    	
	        ListView listView = (ListView) findViewById(Ids.ListView01);
	        listView.setCacheColorHint(0);
	        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,items));
	        listView.setOnItemClickListener(this);
                // Fed by onTouchEvent, and its ScrollListener moves the shared touch point.
                gestureDetector = new GestureDetector(this, new ScrollListener());
                
	    }

	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	Intent intent = null;
	        if("COUNTRY".equals(optionType)) {	        	
	        	// State is only reset when the picked label differs from the current one, compared
	        	// case-insensitively; picking the same country keeps everything.
	        	if(!AdvancedSearch.countryLabel.equalsIgnoreCase(refineOptions.getValueAt(position))) {
	        		// A new country clears every extra param and resets state and city to "Select"
	        		// with empty codes.
	        		session.clearExtraParams();
		        	AdvancedSearch.countryLabel = refineOptions.getValueAt(position);
		        	AdvancedSearch.countryCode = refineOptions.getKeyAt(position);
		        	AdvancedSearch.stateLabel = "Select";
		        	AdvancedSearch.stateCode = "";
		        	AdvancedSearch.cityLabel = "Select";
		        	AdvancedSearch.cityCode = "";
		        	AdvancedSearch.saveTextInputs();		        	
		        	// The param name comes from the option set's value, and the param value is the
		        	// chosen key.
		        	session.addExtraParam(refineOptions.getValue(), refineOptions.getKeyAt(position));
	        	}	        	
	        	intent = ProjectUtil.createActivityIntent(this, "AdvancedSearch", null);
	        	intent.addCategory(this.getPackageName());
	    		String template = ProjectUtil.appConfig.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
				// The intent carries two categories: the package name and the configured template,
				// defaulting to "0".
				intent.addCategory(template == null ? "0" : template);	 
	        	
	        }else if("STATE".equals(optionType)){	        		        	
	        	if(!AdvancedSearch.stateLabel.equalsIgnoreCase(refineOptions.getValueAt(position))) {
	        		// A new state keeps only the country param and resets the city.
	        		String c = session.getExtraParam("country");        		
	        		session.clearExtraParams();
	        		if(c != null) {
	        			session.addExtraParam("country", c);
	        		}				
	        		AdvancedSearch.stateLabel = refineOptions.getValueAt(position);
	        		AdvancedSearch.stateCode = refineOptions.getKeyAt(position);
	        		AdvancedSearch.cityLabel = "Select";
	        		AdvancedSearch.cityCode = "";
	        		// A resolved location has its zip and street cleared and the flag reset;
	        		// otherwise the text inputs are saved.
	        		if(AdvancedSearch.locationResolved) {
	        			AdvancedSearch.zipCode = "";
	        			AdvancedSearch.streetAddress = "";
	        			AdvancedSearch.locationResolved = false;
	        		}else {
	        			AdvancedSearch.saveTextInputs();
	        		}	        		
	        		AdvancedSearch.refineOptions = null;
		        	session.addExtraParam(refineOptions.getValue(), refineOptions.getKeyAt(position));
	        	}	        	
	        	intent = ProjectUtil.createActivityIntent(this, "AdvancedSearch", null);
	        	intent.addCategory(this.getPackageName());
	    		String template = ProjectUtil.appConfig.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
				intent.addCategory(template == null ? "0" : template);
				intent.putExtra("loadingString", getString(Strings.loading_cities));
			}else if("CITY".equals(optionType)){
				if(!AdvancedSearch.cityLabel.equalsIgnoreCase(refineOptions.getValueAt(position))) {
					// A new city keeps the country and state params and replaces the rest.
					String c = session.getExtraParam("country");
					String st = session.getExtraParam("state");
        			session.clearExtraParams();
        			if(c != null) { 
	        			session.addExtraParam("country", c);
	        		}
	        		if(st != null) { 
	        			session.addExtraParam("state", st);
	        		}	    
		        	AdvancedSearch.cityLabel = refineOptions.getValueAt(position);
		        	AdvancedSearch.cityCode  = refineOptions.getKeyAt(position);
		        	// Text inputs are saved here only for the country code "US".
		        	if( "US".equalsIgnoreCase(AdvancedSearch.countryCode) ) {
		        		AdvancedSearch.saveTextInputs();
		        	}	
		        	session.addExtraParam(refineOptions.getValue(), refineOptions.getKeyAt(position));
				}				
	        	intent = ProjectUtil.createActivityIntent(this, "AdvancedSearch", null);	        	
	        	intent.addCategory(this.getPackageName());
	    		String template = ProjectUtil.appConfig.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
				intent.addCategory(template == null ? "0" : template);
				intent.putExtra("loadingString", getString(Strings.load_refine_settings));
			}else {return;}
	               
	        // Reached only for the three known types; any other type has already returned.
	        // CLEAR_TOP plus finish leaves AdvancedSearch on top without this picker.
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        
	        this.startActivity(intent);
	        this.finish();
	       
	    }
	    
	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
	    	// Reports only whether the gesture detector consumed the event.
	    	if (gestureDetector.onTouchEvent(event)) {
	    		return true;
	    	}
	    	return false;
	    }

	    class ScrollListener extends GestureDetector.SimpleOnGestureListener {
	    	@Override
	    	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	    		// distanceX and distanceY are the previous position minus the current one, so
	    		// subtracting them moves the point with the finger. Scrolling happens only while
	    		// both coordinates stay non-negative.
	    		touchX -= distanceX ;
	    		touchY -= distanceY ;
	    		if (touchX >= 0 && touchY >= 0) {
	    			scrollToTouchPosition() ;
	    		}
	    		return super.onScroll(e1, e2, distanceX, distanceY);
	    	}
	    	
	    }
	    @Override
	    public void onWindowFocusChanged(boolean hasFocus) {
	    	super.onWindowFocusChanged(hasFocus);
	    	LinearLayout layout = (LinearLayout) findViewById(Ids.sideIndex);
	    	// The strip is measured here because its size is known once the window has focus.
	    	viewHeight = layout.getHeight();
	    	// This runs on every focus change, so old labels are removed before the strip is
	    	// refilled.
	    	layout.removeAllViews();
	    	sections = buildSections(items);
	    	sectionCount = sections.size();
	    	// Determine what to display
	    	int height = layout.getHeight();
	    	// Integer division already floors, so this is how many 20-pixel labels fit.
	    	int contentHeight = (int) Math.floor(height/20) ;
	    	int step = sectionCount ;
	    	// Example: 26 sections and room for 20 halves step to 13, so step becomes 26/13 = 2
	    	// and every second letter is shown. With no sections, step ends at 0 and no labels are
	    	// added.
	    	while (step > contentHeight) {
	    		step /= 2 ;
	    	}
	    	if (step < 1) {
	    		step = 1;
	    	}
	    	step = sectionCount / step ;
	    	for (double i = 1 ; i <= (double) sectionCount ; i += step) {
	    		String section = sections.get((int) i - 1)[0].toString();
	    		TextView sectionView = new TextView(this);
	    		sectionView.setText(section);
	    		sectionView.setGravity(Gravity.CENTER);
	    		sectionView.setTextSize(15);
	    		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
	    		sectionView.setLayoutParams(layoutParams);
	    		layout.addView(sectionView);
	    	}
	    	// Records the touch point and scrolls immediately. Returning false leaves the event
	    	// unconsumed so it can reach the activity's gesture handling.
	    	layout.setOnTouchListener(new View.OnTouchListener() {
	    		@Override
	    		public boolean onTouch(View views, MotionEvent ev) {
	    			touchX = ev.getX();
	    			touchY = ev.getY();
	    			scrollToTouchPosition();	    			
	    			return false;
	    		}
	    	});
	    }
	    
	}
