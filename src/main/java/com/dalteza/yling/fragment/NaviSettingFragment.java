/*
 * Shows a settings list whose first row is the chosen navigation app and whose other rows are
 * saved common addresses, and lets the user add, fill in and delete those addresses. refreshItems
 * rebuilds the shared items list from CommonAddressManager, and NaviAdapter draws rows straight
 * from it; each change path writes to the database, calls refreshItems, then notifyDataSetChanged.
 * A single dialog field is shared by every popup: each show method dismisses any open one first,
 * and onStop dismisses it too. The adapter is only created in onResume, so listeners that touch
 * adapter depend on onResume having run first.
 */
package com.dalteza.yling.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalteza.yling.R;
import com.dalteza.yling.constants.VoiceConfig;
import com.dalteza.yling.db.CommonAddress;
import com.dalteza.yling.db.CommonAddressManager;
import com.dalteza.yling.db.HistoryAddress;
import com.dalteza.yling.db.HistoryAddressManager;
import com.dalteza.yling.util.AppUtils;
import com.dalteza.yling.util.PreferenceUtils;
import com.dalteza.yling.util.common.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 导航设置 主界面
 */
public class NaviSettingFragment extends BaseFragment { 

	/**
	 * Set in onAttach and used for every database, preference and inflater call, so nothing here
	 * works before the fragment is attached.
	 */
	private Context context;

	private RelativeLayout titleLayout;
	private ListView listView;
	private NaviAdapter adapter;
	/**
	 * Shared by the add, delete, history-picker and app-picker dialogs; inner listeners read this
	 * field at click time, so they act on whichever dialog was assigned last.
	 */
	private Dialog dialog;
	private ImageView addLocationView;
	private EditText nameEdit;

	/**
	 * Each row is a map keyed "ico", "title", "text", plus "id" for address rows; after
	 * refreshItems index 0 is always the navigation-app row.
	 */
	private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();


	private View.OnClickListener addClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			List<CommonAddress> list = CommonAddressManager.getInstance(context).getAll();
			// With seven or more stored addresses no input dialog opens, only a centered toast.
			if (list != null && list.size() >= 7) {
				Toast toast = Toast.makeText(context, "最多设置5个常用地址", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				// The first listener and label pair ("取消") just closes; the second ("确定")
				// validates and saves.
				dialog = DialogUtils.showInputDialog(context, "添加自定义地址", "别名", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				}, "取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The name is trimmed, then rejected if blank or longer than 8 characters,
						// and the dialog stays open; for example "  home  " trims to "home", 4
						// characters, and is accepted.
						nameEdit = (EditText) dialog.findViewById(R.id.et_common_name);
						String name = nameEdit.getText().toString().trim();
						if (TextUtils.isEmpty(name)) {
							Toast.makeText(context, "别名不能为空", Toast.LENGTH_SHORT).show();
						} else if (name.length() > 8) {
							Toast.makeText(context, "别名太长", Toast.LENGTH_SHORT).show();
						} else {
							// Saved with a null address and 0.0 coordinates, so refreshItems shows
							// the placeholder text until an address is picked from history.
							CommonAddress model = new CommonAddress(name, null, 0.0, 0.0);
							CommonAddressManager.getInstance(context).insertAddress(model);
							refreshItems();
							adapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					}
				}, "确定");
				
				// Clearing FLAG_ALT_FOCUSABLE_IM lets the dialog's text field bring up the soft
				// keyboard.
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			}
		}
	};


	private View.OnClickListener naviAppClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showNaviAppDialog();
		}
	};


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_navi_setting, container, false);

		titleLayout = (RelativeLayout) view.findViewById(R.id.rl_title);
		titleLayout.setOnClickListener(backClickListener);

		listView = (ListView) view.findViewById(R.id.lv_setting);
		listView.setOnTouchListener(new TouchListener());

		addLocationView = (ImageView) view.findViewById(R.id.iv_add_location);
		addLocationView.setOnClickListener(addClickListener);

		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds items and makes a fresh adapter on every resume, so the list picks up database
		// and preference changes made while the page was away.
		refreshItems();
		adapter = new NaviAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Rows are read directly from items by position; getItem and getItemId are not used for
	 * lookup.
	 */
	private class NaviAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			NaviItemHolder holder;

			// View-holder reuse: a row is inflated and its child views found only once, then
			// fetched from the tag when the row is recycled.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				view = inflater.inflate(R.layout.item_navi_setting, null);

				holder = new NaviItemHolder();
				holder.divider = view.findViewById(R.id.vw_line);
				holder.rightButton = (Button) view.findViewById(R.id.bt_right);
				holder.deleteButton = (Button) view.findViewById(R.id.bt_delete);
				holder.titleView = (TextView) view.findViewById(R.id.tv_auto_title);
				holder.textView = (TextView) view.findViewById(R.id.tv_auto_text);
				holder.iconView = (ImageView) view.findViewById(R.id.iv_auto_ico);

				view.setTag(holder);
			} else {
				holder = (NaviItemHolder) view.getTag();
			}
			
			HashMap<String, Object> item = items.get(position);
			
			holder.titleView.setText((String) item.get("title"));
			holder.iconView.setImageResource((Integer) item.get("ico"));
			holder.textView.setText((String) item.get("text"));
			
			String titleName = (String)item.get("title");
			// The delete button appears only for rows with a non-empty title other than 家, 公司 or
			// 导航软件, so the home and company entries and the app row cannot be deleted here.
			if (!TextUtils.isEmpty(titleName) && !"家".equals(titleName) && !"公司".equals(titleName) && !"导航软件".equals(titleName)) {
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.deleteButton.setBackgroundResource(R.drawable.setting_delete);
				holder.deleteButton.setOnClickListener(new DeleteAddressListener((Long)item.get("id")));
			} else {
				holder.deleteButton.setVisibility(View.GONE);
			}


			holder.rightButton.setBackgroundResource(R.drawable.setting_per_in);

			// Row 0 is the app row; its text is worked out here and replaces the "无" placed by
			// refreshItems.
			if (position == 0) {
				holder.divider.setVisibility(View.VISIBLE);
				holder.rightButton.setOnClickListener(naviAppClickListener);

				// An out-of-range stored index is reset to 0; for example, a stored 5 with two map
				// names shows entry 0.
				int naviIndex = (Integer) PreferenceUtils.getPreference(context, PreferenceUtils.NAVIGATION_APP,
						0, PreferenceUtils.CONFIG_NAME);

				if (naviIndex >= VoiceConfig.MAP_NAMES.length) {
					naviIndex = 0;
				}

				boolean mapBaiduExisted = AppUtils.isPackageInstalled(context, "com.baidu.BaiduMap");
				boolean mapGaodeExisted = AppUtils.isPackageInstalled(context, "com.autonavi.minimap");

				// If neither package is installed the row shows "无"; if only one is installed, its
				// index (0 for the first package, 1 for the second) is shown and written back to
				// preferences, replacing the stored choice; only when both are installed is the
				// stored index shown.
				if (!mapBaiduExisted && !mapGaodeExisted) {
					holder.textView.setText("无");
				} else if (mapBaiduExisted && !mapGaodeExisted) {
					holder.textView.setText(VoiceConfig.MAP_NAMES[0]);
					PreferenceUtils.putPreference(context, PreferenceUtils.NAVIGATION_APP, 0, PreferenceUtils.CONFIG_NAME);
				} else if (!mapBaiduExisted && mapGaodeExisted) {
					holder.textView.setText(VoiceConfig.MAP_NAMES[1]);
					PreferenceUtils.putPreference(context, PreferenceUtils.NAVIGATION_APP, 1, PreferenceUtils.CONFIG_NAME);
				} else {
					holder.textView.setText(VoiceConfig.MAP_NAMES[naviIndex]);
				}

			} else {
				holder.divider.setVisibility(View.VISIBLE);
				// Every address row's right button opens the history picker for that row's id.
				holder.rightButton.setOnClickListener(new HistoryPickListener((Long)item.get("id")));
			}

			return view;
		}
		
	}
	
	static class NaviItemHolder {
		View divider;
		Button rightButton;
		Button deleteButton;
		ImageView iconView;
		TextView titleView;
		TextView textView;
	}

	/**
	 * Looks the address up again by id and opens the picker only when exactly one record matches;
	 * otherwise the click does nothing.
	 */
	private class HistoryPickListener implements View.OnClickListener {
		private Long itemId = 0L;

		public HistoryPickListener(Long id) {
			this.itemId = id;
		}

		@Override
		public void onClick(View v) {

			List<CommonAddress> list = CommonAddressManager.getInstance(context).findById(itemId);

			if (list != null && list.size() == 1) {
				CommonAddress model = list.get(0);
				showHistoryPicker(model);
			}
		}
	}
	
	/**
	 * Clears and rebuilds items: the app row first, then one row per stored address in the order
	 * getAll returns them.
	 */
	private void refreshItems() {
		items.clear();
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ico", R.drawable.setting_navi);
		map.put("title", "导航软件");
		map.put("text", "无");
		items.add(map);
		
		List<CommonAddress> list = CommonAddressManager.getInstance(context).getAll();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				map = new HashMap<String, Object>();
				Long id = list.get(i).getId();
				String name = list.get(i).getName();
				String address = list.get(i).getAddress();
				// Icon chosen by name: 家 gives the home icon, 公司 the company icon, any other name
				// the custom icon.
				map.put("ico", name.equals("家") ? R.drawable.setting_home : name.equals("公司") ? R.drawable.setting_company : R.drawable.setting_custom_address);
				map.put("id", id);
				map.put("title", name);
				if (address == null) {
					address = "默认空，请选择历史常用导航地址";
				}
				map.put("text", address);
				items.add(map);
			}
		}
	}
	
	/**
	 * Lists recent history addresses; picking one copies its address, longitude and latitude into
	 * the given model, updates it in the database and redraws the list. A null or empty history
	 * gives an empty list dialog.
	 */
	public void showHistoryPicker(final CommonAddress model) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		final List<HistoryAddress> historyList = HistoryAddressManager.getInstance(
				context.getApplicationContext()).loadRecent();
		List<String> addressList = new ArrayList<String>();
		if (historyList != null && historyList.size() > 0) {
			for (HistoryAddress h : historyList) {
				addressList.add(h.getAddress());
			}
		}

		AdapterView.OnItemClickListener naviItemListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes historyList directly, which works because addressList was
				// built from it in the same order.
				HistoryAddress h = historyList.get(position);
				model.setAddress(h.getAddress());
				model.setLongitude(h.getLongitude());
				model.setLatitude(h.getLatitude());
				CommonAddressManager.getInstance(context).updateAddress(model);
				dialog.dismiss();
				refreshItems();
				adapter.notifyDataSetChanged();
			}
		};

		dialog = DialogUtils.showListDialog(context, addressList.toArray(new String[addressList.size()]),
				naviItemListener);
	}
	
	/**
	 * Lets the user pick an entry of VoiceConfig.MAP_NAMES as the navigation app, storing the list
	 * position as the preference.
	 */
	public void showNaviAppDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		AdapterView.OnItemClickListener naviItemListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The position is saved before the install check, so it stays saved even when the
				// market is opened; the next redraw of row 0 may overwrite it if only one package
				// is installed.
				PreferenceUtils.putPreference(context, PreferenceUtils.NAVIGATION_APP, position,
						PreferenceUtils.CONFIG_NAME);

				boolean mapBaiduExisted = AppUtils.isPackageInstalled(context, "com.baidu.BaiduMap");
				boolean mapGaodeExisted = AppUtils.isPackageInstalled(context, "com.autonavi.minimap");

				// Choosing position 0 or 1 when that package is missing opens the market page for
				// it.
				if ((position == 0 && !mapBaiduExisted)
						|| (position == 1 && !mapGaodeExisted)) {
					AppUtils.openMarket(context, position == 0 ? "com.baidu.BaiduMap"
							: "com.autonavi.minimap", null);
				}
				
				dialog.dismiss();
				adapter.notifyDataSetChanged();
			}
		};

		dialog = DialogUtils.showListDialog(context, VoiceConfig.MAP_NAMES, naviItemListener);
	}
	

	/**
	 * Same lookup rule as HistoryPickListener: the delete confirmation opens only when exactly one
	 * record has this id.
	 */
	private class DeleteAddressListener implements View.OnClickListener {
		private Long itemId = 0L;

		public DeleteAddressListener(Long id) {
			this.itemId = id;
		}

		@Override
		public void onClick(View v) {
			List<CommonAddress> list = CommonAddressManager.getInstance(context).findById(itemId);
			if (list != null && list.size() == 1) {
				CommonAddress model = list.get(0);
				showDeleteDialog(model);
			} 
		}
	}

	/**
	 * Asks for confirmation using the address name; only the confirm button deletes the record and
	 * refreshes the list, while cancel just closes.
	 */
	public void showDeleteDialog(final CommonAddress model) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		dialog = DialogUtils.showIsOkDialog(context, 0, null, "删除\"" + model.getName() + "\"", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		}, "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonAddressManager.getInstance(context).deleteAddress(model);
				dialog.dismiss();
				refreshItems();
				adapter.notifyDataSetChanged();
			}
		}, "确定");
	}
	
}
