/*
 * Lets the user pick a country from a list loaded in the background, and returns its name and code
 * as result extras under package-qualified keys. The adapter reads the entries field, which starts
 * empty and is replaced when the list arrives. Picking a row sets RESULT_OK and finishes, while
 * the back view finishes with no result set.
 */
package com.galtevio.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.R;
import com.galtevio.utils.TransitionUtils;

import java.util.ArrayList;
import java.util.List;

public class CountrySelectorActivity extends BaseFragmentActivity implements CountryEntry.Listener {
	
	static final String RESULT_COUNTRY_NAME = CountrySelectorActivity.class.getPackage().getName() + ".country_name";
	static final String RESULT_COUNTRY_CODE = CountrySelectorActivity.class.getPackage().getName() + ".country_code";
	
	private List<CountryEntry> entries = new ArrayList<>();
	private BaseAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_country_selector);
		
		CountryEntry.getCountries(this, this);
		
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return entries.size();
			}
			
			@Override
			public Object getItem(int position) {
				return entries.get(position);
			}
			
			@Override
			public long getItemId(int position) {
				// Every row reports id 0; clicks use the position, not the id.
				return 0;
			}
			
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				return entries.get(position).getView(CountrySelectorActivity.this, view);
			}
		};
		
		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CountryEntry entry = entries.get(position);
				
				Intent intent = new Intent();
				intent.putExtra(RESULT_COUNTRY_NAME, entry.getName());
				intent.putExtra(RESULT_COUNTRY_CODE, entry.getCode());
				
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
	@Override
	public void finish() {
		super.finish();
		// Both the row click and the back view go through finish, so the exit transition applies
		// to each.
		TransitionUtils.setExitTransition(this);
	}

	@Override
	public void onCountriesListBuilt(List<CountryEntry> countries) {
		// Once the activity is finishing, the list is dropped rather than used to refresh a
		// closing screen.
		if(isFinishing()) return;
		entries = countries;
		adapter.notifyDataSetChanged();
	}

}
