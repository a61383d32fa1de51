/*
 * Selection screen filled from the asset prefCodes.json, an object whose "codes" array holds
 * entries with "code" and "name" strings. Each entry is loaded into a PrefListAdapter in file
 * order. Picking an entry, either through a list-row tap or through a view click whose tag is the
 * entry's position, opens SettingCityAreaFragment with "pref_code" and "pref_name" arguments and
 * logs the chosen name.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.adapter.PrefListAdapter;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.PrefCodeEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.JSONLoader;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 「都道府県」選択画面
 */
public class SettingPrefAreaFragment extends CommonFragment
	implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * 都道府県コード一覧のアセットファイル名
	 */
	private final String assetFileName = "prefCodes.json";

	/**
	 * Built and filled in init; both click handlers index into it by position.
	 */
	private PrefListAdapter mAdapter;
	
	/**
	 * The parsed asset, kept only after init has read it.
	 */
	private JSONObject mJSONObject;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	LocalyticsUtil.tagScreen(getParentActivity(), "location_pref");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.setting_choice_area_layout, container, false);
		init(view);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// タイトルをセット
		setTitle(getString(R.string.label_setting_menu_area_weather));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the adapter in asset order, because the entries were added in that
		// order.
		PrefCodeEntity prefCode = mAdapter.getItem(position);

		Bundle bundle = new Bundle();
		bundle.putString("pref_code", prefCode.mCode);
		bundle.putString("pref_name", prefCode.mPrefName);
		Fragment newFragment = new SettingCityAreaFragment();
		newFragment.setArguments(bundle);
		nextFragment(newFragment);
		
		// The analytics option sends the entry's name, not its code.
		Map<String, String> options = new HashMap<String, String>();
		options.put("setting", prefCode.mPrefName);
		LocalyticsUtil.tagEvent(getParentActivity(), "location_pref_selected", options);
	}
	
	private void init(View view) {
		ListView listView = (ListView)view.findViewById(R.id.setting_area_listview);
		listView.setOnItemClickListener(this);
		
		// The fragment itself is passed to the adapter; onClick below expects clicked views to
		// carry their Integer position as their tag.
		mAdapter = new PrefListAdapter(getParentActivity(), 0, this);
		
		JSONLoader loader = new JSONLoader(getParentActivity(), assetFileName);
		mJSONObject = loader.load();
		
		PrefCodeEntity entity;
		try {
			// Each array element must have both "code" and "name"; getString throws JSONException
			// when either is missing.
			JSONArray jsonKey = mJSONObject.getJSONArray("codes");
			int length = jsonKey.length();
			for(int i=0; i<length; i++){
				JSONObject json = jsonKey.getJSONObject(i);
				entity = new PrefCodeEntity(json.getString("code"), json.getString("name"));
				
				mAdapter.add(entity);
			}
			
			// The adapter is attached only after every entry parses; any JSONException is
			// swallowed, setAdapter is skipped, and the list shows nothing.
			listView.setAdapter(mAdapter);
		} catch (JSONException e) {
		}
	}

	@Override
	public void onClick(View view) {
		// The tag must be an Integer position; a null tag would fail when unboxed for getItem.
		Integer position = (Integer)view.getTag();
		PrefCodeEntity prefCode = mAdapter.getItem(position);
		
		Bundle bundle = new Bundle();
		bundle.putString("pref_code", prefCode.mCode);
		bundle.putString("pref_name", prefCode.mPrefName);
		Fragment newFragment = new SettingCityAreaFragment();
		newFragment.setArguments(bundle);
		nextFragment(newFragment);
		
		Map<String, String> options = new HashMap<String, String>();
		options.put("setting", prefCode.mPrefName);
		LocalyticsUtil.tagEvent(getParentActivity(), "location_pref_selected", options);
	}
}
