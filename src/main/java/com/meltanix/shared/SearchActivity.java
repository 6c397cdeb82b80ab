/*
 * Runs a native search for the typed pattern, shows the hits in a list of three-line rows, and
 * returns the chosen hit's rowid as the activity result. The results array is the shared state:
 * onClick fills it, ResultAdapter renders it and onItemClick reads from it. Tapping the field
 * while it is empty offers earlier patterns. Picking one fills the field and runs the search as if
 * the button had been pressed.
 */
package com.meltanix.shared;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meltanix.dnote.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends ListActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	public  EditText     searchField;
	public  Button       searchButton;
	/**
	 * Null before the first search and after a failed one; the adapter shows null as an empty
	 * list.
	 */
	public  SearchResult results[] = null;

	/**
	 * One hit, filled from the reply fields rowid, text1, text2 and text3.
	 */
	public class SearchResult {
		public int    rowId;
		public String title;
		public String subtitle;
		public String detail;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		this.setTitle(R.string.search);
		if (getActionBar()!=null) getActionBar().setDisplayHomeAsUpEnabled(true);
        searchField = findViewById(R.id.etSearch);
        searchField.setOnClickListener(this);
        searchButton = findViewById(R.id.btnGo);
        searchButton.setOnClickListener(this);
        getListView().setOnItemClickListener(this);
        // Hides the list's empty view so nothing shows before the first search.
        getListView().getEmptyView().setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		if (item.getItemId()==android.R.id.home)
			this.onBackPressed();
		return true;
	}


	@Override
	public void onClick(View src) {
 		// start search
		if (src==searchButton) {
	    	// check search-length
			String pattern = searchField.getText().toString();
			// An empty pattern starts no search and keeps the current list.
			if (pattern.isEmpty()) return;

			// execute search operation, build result-array
			try {
				// The reply is a JSON array of objects carrying rowid, text1, text2 and text3.
				String json = NDK.search(pattern);
				JSONArray rows = new JSONArray(json);
				results = new SearchResult[rows.length()];
				for (int i=0; i<rows.length(); i++) {
					JSONObject rdata = rows.getJSONObject(i);
					results[i] = new SearchResult();
					results[i].rowId = rdata.getInt("rowid");
					results[i].title = rdata.getString("text1");
					results[i].subtitle = rdata.getString("text2");
					results[i].detail = rdata.getString("text3");
				}
			}
			catch (Exception e) {
				// Cleared so the adapter shows no rows instead of a partly filled array.
				results = null;
				JNI.showException(SearchActivity.this, e);
 			}
			
			// show results
			setListAdapter(new ResultAdapter());
			// close keyboard
			InputMethodManager mgr = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		}
		
		// show search-history
		if (src==searchField && searchField.getText().toString().isEmpty())
			try {
				String json = NDK.getSearchHistory();
				JSONArray rows = new JSONArray(json);
				final String[] history = new String[rows.length()];
				for (int i=0; i<rows.length(); i++)
					history[i] = rows.getString(i);
			
				// show items in dialog
				new AlertDialog.Builder(SearchActivity.this)
					.setTitle(R.string.searchHistory)
					.setItems(history, new    DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which ) {
					        dialog.dismiss();
							SearchActivity.this.searchField.setText(history[which]);
							// Calling onClick with the button as the source runs the search path
							// above with the chosen pattern.
							SearchActivity.this.onClick(SearchActivity.this.searchButton);  // start search
							InputMethodManager mgr = (InputMethodManager)SearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
							mgr.hideSoftInputFromWindow(searchField.getWindowToken(), 0);  // close keyboard
						}
					  })
					.setNeutralButton(android.R.string.cancel, null)
					.show();
			}
			catch (Exception e) {
				JNI.showException(this, e);
			}
 	}



	public class ResultAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			// Zero rows while there are no results.
			return results!=null ? results.length : 0;
		}
 
		@Override
		public Object getItem( int index ) {
			return results[index];
		}
 
		@Override
		public long getItemId( int index ) {
			return index;
		}
 
		@Override
		public View getView( int index, View view, ViewGroup parent ) {
			// Reuses a recycled row view when the list supplies one, and inflates a new row only
			// when view is null.
			if ( view == null )
				view = SearchActivity.this.getLayoutInflater().inflate( R.layout.search_item, null, true );
			((TextView)view.findViewById( R.id.text1 )).setText(results[index].title);
			((TextView)view.findViewById( R.id.text2 )).setText(results[index].subtitle);
			((TextView)view.findViewById( R.id.text3 )).setText(results[index].detail);
			return view;
		}
	}


	@Override
	public void onItemClick( AdapterView<?> adview, View view, int index, long id ) {
		// The position indexes results directly; the caller gets the hit's rowid with RESULT_OK,
		// while backing out leaves the default cancelled result.
		Intent data = new Intent().putExtra( "rowid", results[index].rowId );
		setResult( RESULT_OK, data );
		finish();
	}


}
