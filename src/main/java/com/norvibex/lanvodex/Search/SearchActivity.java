/*
 * Hosts the search screen: onCreate applies the search theme and reads the action bar color before
 * inflating the layout, then keeps a reference to the results fragment. The options menu supplies
 * a SearchView, which gets the hint, the color and a query listener; each menu preparation
 * restores the themed close button, expands the view and focuses it. The listener forwards
 * submitted and as-you-type queries to the fragment's performSearch, hiding the keyboard only on
 * submit, and sends invalid queries to invalidSearch.
 */
package com.norvibex.lanvodex.Search;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;

public class SearchActivity extends LanvodexActivity {

  private int          themeColor;
  private Resources    resources;
  private SearchView   searchView;
  private SearchFragment   resultsFragment;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    resources = getResources();
    // The theme is applied before setContentView so the inflated layout picks up the search style;
    // lanvodexTheme and lanvodexAttrValue are inherited scratch fields, reused for each attribute
    // lookup, so each resourceId must be read right after its resolveAttribute call.
    lanvodexTheme.resolveAttribute(R.attr.searchStyle, lanvodexAttrValue, true);
    ActivityUtils.setActivityTheme(this, lanvodexAttrValue.resourceId);   
    lanvodexTheme.resolveAttribute(R.attr.actionbarColor,lanvodexAttrValue,true);
    themeColor = resources.getColor(lanvodexAttrValue.resourceId);
    this.setContentView(R.layout.search_activity);
    resultsFragment = (SearchFragment)getFragmentManager().findFragmentById(R.id.search_fragment);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu pMenu) {
    getMenuInflater().inflate(R.menu.searchact_menu, pMenu);
    MenuItem searchMI = pMenu.findItem(R.id.menu_search);
    searchView = (SearchView) searchMI.getActionView();
    setupSearchView();
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // searchView is set only in onCreateOptionsMenu, so a preparation pass before that skips the
    // reset.
    if(searchView != null) {
      resetSearchView();
    }
    return true;
  }

  private void setupSearchView() {
    searchView.setIconifiedByDefault(false);
    searchView.setQueryHint(getString(R.string.search_query_hint));
    searchView.setOnQueryTextListener(new SearchActivityQueryListener());
    searchView.setBackgroundColor(themeColor);
  }
  
  private void resetSearchView() {
    lanvodexTheme.resolveAttribute(R.attr.closeSearchButton,lanvodexAttrValue,true);
    ImageView closeSearchButton = (ImageView)searchView.findViewById(R.id.search_close_btn);
    closeSearchButton.setImageDrawable(resources.getDrawable(lanvodexAttrValue.resourceId));
    searchView.setIconified(false);
    searchView.requestFocus();
    
  }
  
  private class SearchActivityQueryListener extends SearchQueryListener {
    @Override
    protected void performSearch(String pQuery) {
      // Only an explicit submit hides the keyboard; search-as-you-type leaves it open.
      Utils.hideKeyboard(searchView);
      doActualSearch(pQuery);
    }

    private void doActualSearch(String pQuery) {
      resultsFragment.performSearch(pQuery);
    }

    @Override
    protected void searchAsYouType(String pQuery) {
      doActualSearch(pQuery);
    }

    @Override
    protected void invalidQuery(String pQuery) {
      resultsFragment.invalidSearch(pQuery);
    }
  }
}
