/*
 * Shows the string values passed in the "IW" extra as a list, with a side strip of first letters
 * for jumping through it, and returns the picked entry to the activity named by the "CLASS" extra.
 * onCreate fills items and labels, and onWindowFocusChanged then groups labels into sections and
 * builds the letter strip. scrollToSection turns the shared touchY into a list position using
 * sections, sectionCount and indexHeight. touchY is set by taps on the strip and moved by scroll
 * gestures.
 */
package com.lorranix.android.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.AppActivity;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.util.SerializableParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class IndexedList extends AppActivity implements OnItemClickListener
{
	private GestureDetector gestureDetector;
	/**
	 * Static, so every IndexedList instance shares the last touch point.
	 */
	private static float touchX, touchY;
	private int sectionCount, indexHeight;
	private ArrayList<Object []> sections = null;
	private String [] labels = null;
	
	/**
	 * Keeps the map's own iteration order, and onItemClick depends on that same order to match
	 * list rows to entries.
	 */
	Map<String, String> items;
	private Intent incomingIntent, targetIntent;
	private String sourceId;
	
    /**
     * Determine the starting locations of the sections and
     * associate those positions with the letter that starts
     * each section.
     * 
     * These values are used by scrollToSection to determine
     * the list position to select.
     */
	
private ArrayList<Object[]> buildSections(String [] arr) {
				
		// Each entry is {first letter, first index, last index} for one run of labels sharing a
		// first letter. For ["Apple","Avocado","Banana"] the loop adds {"",-1,-1}, then {"A",0,1}.
		// The final add gives {"B",2,2}, and the removal drops the placeholder.
		ArrayList<Object[]> sectionList = new ArrayList<Object[]>();
		String substr = "";
		String prevsubstr = "";
		int baseloc = 0;
		
		for (int i = 0; i < arr.length; i++) {	
		
			// Every label needs at least one character here. Runs are not merged, so unsorted
			// input can give the same letter in several sections.
			substr = arr[i].substring(0, 1);
	
			// First time seeing this substring, keep info for later 
			if(!substr.equals(prevsubstr)) { 
				sectionList.add(new Object[] {prevsubstr, baseloc - 1, i-1});
				prevsubstr = substr;
				baseloc = i+1;
			}
		}
	
		// add a marker for the last section
	
		sectionList.add(new Object[] {prevsubstr, baseloc-1, arr.length-1});
		// Removes the placeholder pushed on the first pass. With an empty array that placeholder
		// is the only entry, so the result is empty.
		if (sectionList.size() > 0) {
			sectionList.remove(0);	
		} 
		return sectionList;
	}								

public void scrollToSection() {

	if (sectionCount < 1)
		return;

// Splits the strip height evenly over all sections, not only the letters drawn. Example:
// indexHeight 400 and 4 sections give 100 px per section.
double selectedItemF = (double)indexHeight/(double)sectionCount;		
int selectedItem = (int)(touchY/selectedItemF);
int rmod = (int)(selectedItem*selectedItemF);
// Clamps touches below the last band. rmod was already computed from the unclamped band.
selectedItem = selectedItem > sectionCount-1 ? sectionCount-1 : selectedItem;
Object [] itemarray = sections.get(selectedItem);
String strval = itemarray[1].toString();
int baseval = Integer.parseInt(strval);
double uppervalF = (double)(Integer.parseInt(itemarray[2].toString()));
double lowervalF = (double)baseval;
int interval = (int)(Math.max(1, uppervalF-lowervalF)); 
baseval += (double)(touchY-rmod)/(double)(selectedItemF/interval);
((ListView)findViewById(AppResources.Ids.ListView01)).setSelection(baseval);

}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
         requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutIds.index_layout);

        incomingIntent = getIntent();
        Bundle bundle = incomingIntent.getExtras();
        if (bundle != null) {
			items = ((SerializableParams)bundle.getSerializable("IW")).getParams();
			// get rid of 'any' item
			items.remove("");
			sourceId = bundle.getString("ID");
			String className = bundle.getString("CLASS");
	    	if (className != null) {
	    		targetIntent = new Intent();
	    		targetIntent.setClassName(this, className);	
	    	}
        }
   		// labels stays null when no extras arrived.
   		if (items != null)  {
   		   	Collection<String> col = items.values();
   			labels = col.toArray(new String [col.size()]);
   	   	}
	
		ListView lv = (ListView)findViewById(AppResources.Ids.ListView01);
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        lv.setOnItemClickListener(this);
		gestureDetector = new GestureDetector(this, new ScrollGestureListener());

    }
 
	/**
	 * Walks the entries up to the row's position. If the position is never reached, KEY and VAL
	 * are sent as empty strings.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) { 

		// create a bundle out of the selected item
		int i = 0;

		String found = "";
		String foundVal = "";
		for (Map.Entry<String, String> entry: items.entrySet()) {
			if (i == position) {
				found = entry.getKey();
				foundVal = entry.getValue();
				break;
			}
			i++;
		}

		Bundle bundle = new Bundle();
		bundle.putString("ID", sourceId);
		bundle.putString("KEY", found);
		bundle.putString("VAL", foundVal);
		
		// Without a "CLASS" extra the click does nothing and the activity stays open.
		if (targetIntent != null) {
			targetIntent.putExtras(bundle);
			targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(targetIntent);
			finish();
		}
	}
	
	class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
	    
		/**
		 * distanceX/Y are last position minus current, so subtracting them makes the stored point
		 * follow the finger. Scrolling stops while either coordinate is negative.
		 */
		public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
  		touchX -= distanceX;
 		touchY -= distanceY;
    	if (touchX >= 0 && touchY >= 0)
     		scrollToSection();
    	return super.onScroll(e1, e2, distanceX, distanceY);
  	}
	}  
	
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		if (gestureDetector.onTouchEvent(me))
	    	 return true;
	     else
	    	 return false;
	}

    /**
     * Create the entire interface once we can figure out the geometry.
     */
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	
    	super.onWindowFocusChanged(hasFocus);
    	
        // Runs on every focus change. Clearing the strip first stops letters from being added
        // twice.
        LinearLayout sideIndex = (LinearLayout)
			findViewById(AppResources.Ids.sideIndex);
        indexHeight = sideIndex.getHeight();
        sideIndex.removeAllViews();
        
       sections = buildSections(labels);
                  
       sectionCount = sections.size();

		int characterHeight = 20;
		// Allows one letter per 20 px of strip height.
		int maxIndexItems = (int)Math.floor(sideIndex.getHeight()/characterHeight);
		int divisor = sectionCount;
		// Halves the divisor until the letters fit. Example: 26 sections and a 400 px strip (max
		// 20) give divisor 13, a step of 2, and 13 letters at i = 1, 3, …, 25.
		while (divisor > maxIndexItems) {
			divisor /= 2;
		}
		// With zero sections the step becomes 0, but the loop condition i <= 0 stops it from
		// running.
		if (divisor < 1)
			divisor = 1;
		int sampledItems = sectionCount/divisor;

    	for (double i = 1; i <= sectionCount; i += sampledItems) {
    		String indexItem = (String)(sections.get((int)i-1)[0]).toString();
			TextView tmpTV = new TextView(this);
			tmpTV.setText(indexItem);
			tmpTV.setGravity(Gravity.CENTER);
			tmpTV.setTextSize(15);
			LayoutParams tmpLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
			tmpTV.setLayoutParams(tmpLayoutParams);
			sideIndex.addView(tmpTV);
    	}
    
		// Returns false, so the strip listener does not consume the touch.
		sideIndex.setOnTouchListener(
			new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				touchX = event.getX();
				touchY = event.getY();
			scrollToSection();
			return false;
			}});
    
    }

}
