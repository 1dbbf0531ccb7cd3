/*
 * Shows a picker of countries with their dialing codes, loaded from the raw dialing_codes JSON
 * resource, and returns the tapped row's code to the caller. onCreate picks the action-bar setup
 * by platform version, then wires row clicks, then builds an ArrayAdapter over the parsed JSON
 * objects. Clicking a row reads the code back out of the row's own TextView, puts it in the result
 * intent under SELECTED_DIALING_CODE with RESULT_OK, and finishes.
 */
package com.norvibex.lanvodex.login;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexListActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialingCodeList extends LanvodexListActivity {	
	public final static String SELECTED_DIALING_CODE = "selected_dialing_code";
    static RVLog logger = new RVLog("DialingCodeList");

    public final static int DIALING_CODE_REQUEST = 788;
    
    private android.view.LayoutInflater inflater;	
    ListView lv = null;

	@Override
	protected boolean shouldIncludeActionBarInTheme() {
		// If we are using version less than Vanilla Ice Cream then we want to include the
		// action bar in the theme.
		return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
	}

	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		this.setContentView(R.layout.dialing_code_list);

		// Older versions get the title through the themed action bar; newer ones have no themed
		// bar, so the layout's toolbar becomes the support action bar and the scrim views take the
		// window insets.
		if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
			this.setTitle(R.string.country_code);
		} else {
			// We apply the insets to the scrim views.
			applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
			applyBottomScrimWithCustomBackground(findViewById(R.id.cdl_gesture_bar_scrim), R.attr.appBackgroundColor);
			applySideScrimsWithCustomBackground(findViewById(R.id.ma_left_scrim),
					findViewById(R.id.ma_right_scrim), R.attr.appBackgroundColor);

			// Set up the action bar
			androidx.appcompat.widget.Toolbar topToolBar = findViewById(R.id.toolbar);
			setSupportActionBar(topToolBar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setTitle(R.string.country_code);
			}
		}

        inflater = android.view.LayoutInflater.from(this);
        
        lv = this.getListView();
        lv.setCacheColorHint(android.graphics.Color.WHITE);
        lv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view,
	                int position, long id) {
	            Intent intent = new Intent();

	            // The code is read from the clicked row's TextView rather than the adapter item,
	            // so it is exactly the text getView wrote from the "code" field.
	            intent.putExtra(
	                    SELECTED_DIALING_CODE,
	                    (( TextView )view.findViewById(R.id.dc_dialingCode)).getText()
	                            .toString());

	            DialingCodeList.this.setResult(android.app.Activity.RESULT_OK, intent);
	            finish();
	        }
        }); 
        
        try
        {
        	// Each array element becomes one row; getView expects the objects to carry "country"
        	// and "code" strings.
        	JSONArray ja = new JSONArray(Utils.parseRawJSON(R.raw.dialing_codes));
        	java.util.ArrayList<JSONObject> countries = Utils.JSONArrayToArrayList(ja);
            setListAdapter(new android.widget.ArrayAdapter<JSONObject>(this, R.layout.dialing_code_cell, countries) {
            	public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent)
            	{
            		// Rows are recycled: a new cell is inflated only when the list offers none,
            		// and every reused cell is overwritten with the current position's values.
            		if (convertView == null)
            			convertView = inflater.inflate(R.layout.dialing_code_cell, parent, false);
            		
            		try
            		{
	            		JSONObject c = getItem(position);	            		
	            		((TextView)convertView.findViewById(R.id.dc_countryName)).setText(c.getString("country"));
	            		((TextView)convertView.findViewById(R.id.dc_dialingCode)).setText(c.getString("code"));
            		}catch(JSONException e){}
            		
            		return convertView;
            	}
            });
        }
        catch(JSONException e) {}
	}
}
