/*
 * Renders the fixed settings list from MenuItems.SETTING_ITEMS through SettingAdapter and attaches
 * a handler chosen by position to each row's right button. Toggles and choices are written to
 * preferences and the adapter is notified; getView then reads the preferences back, so the list
 * reflects the new state on the next draw. Positions 0 to 4 are wake-up voice, voice choice,
 * navigation settings, app permission settings and about; the navigation settings and about rows
 * are reached by broadcasting ACTION_SWITCH_FRAGMENT with a type string. One shared dialog field
 * is dismissed before a new dialog opens and in onStop.
 */
package com.dalteza.yling.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalteza.yling.R;
import com.dalteza.yling.activity.MainActivity;
import com.dalteza.yling.constants.BroadcastActions;
import com.dalteza.yling.constants.MenuItems;
import com.dalteza.yling.constants.VoiceConfig;
import com.dalteza.yling.util.AppUtils;
import com.dalteza.yling.util.PermissionUtils;
import com.dalteza.yling.util.PreferenceUtils;
import com.dalteza.yling.util.common.DialogUtils;

import java.util.HashMap;

/**
 * 设置 主界面
 */
public class SettingFragment extends BaseFragment {

	private TextView titleText;
	private RelativeLayout titleLayout;
	private ListView listView;
	private SettingAdapter settingsAdapter;
	private Context context;
	private Dialog dialog;

	private boolean autoEnabled;
	/**
	 * Refreshed from the AWAKEN preference each time row 0 is drawn; the voice toggle writes its
	 * negation.
	 */
	private boolean voiceEnabled;
	
	private boolean settingsChanged = false; // 设置是否已更改

	/**
	 * The toggle is written only after PermissionUtils reports the permissions granted; the redraw
	 * that follows starts or stops wake-up in getView.
	 */
	private View.OnClickListener voiceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 先请求权限
			PermissionUtils.requestPermissions((FragmentActivity)context, new PermissionUtils.PermissionCallback() {
				@Override
				public void onGranted() {
					// 权限允许，切换状态
					PreferenceUtils.putPreference(context, PreferenceUtils.AWAKEN, !voiceEnabled, PreferenceUtils.CONFIG_NAME);
					settingsAdapter.notifyDataSetChanged();
				}
			});
		}
	};

	private View.OnClickListener toggleAutoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PreferenceUtils.putPreference(context, PreferenceUtils.AUTO, !autoEnabled, PreferenceUtils.CONFIG_NAME);
			settingsChanged = true; // 标记设置已更改
			settingsAdapter.notifyDataSetChanged();
		}
	};

	private View.OnClickListener chooseVoiceListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showVoiceDialog();
		}
	};

	private View.OnClickListener openNaviSettingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Switching to the navigation settings page is left to whatever receives
			// ACTION_SWITCH_FRAGMENT with type "navisetting".
			Intent intent = new Intent(BroadcastActions.ACTION_SWITCH_FRAGMENT);
			intent.putExtra("type", "navisetting");
			context.sendBroadcast(intent);
		}
	};


	// 权限设置项的点击事件
	private View.OnClickListener permissionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PermissionUtils.startAppPermissionSettings(context);
		}
	};

	private View.OnClickListener aboutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same action as the navigation row, sent through AppUtils with type "about".
			AppUtils.sendTypedBroadcast(BroadcastActions.ACTION_SWITCH_FRAGMENT, "about");
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting, container, false);
		
		titleText = (TextView) view.findViewById(R.id.tv_back);
		titleLayout = (RelativeLayout) view.findViewById(R.id.rl_title);
		listView = (ListView) view.findViewById(R.id.lv_setting);
		
		titleText.setText("设置");
		titleLayout.setOnClickListener(backClickListener);
		
		listView.setOnTouchListener(new TouchListener());
		
		// Created once per view here; rows change only through notifyDataSetChanged after a
		// preference write.
		settingsAdapter = new SettingAdapter();
		listView.setAdapter(settingsAdapter);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * The list shows VoiceConfig.VOICE_DISPLAY_NAMES, so the clicked position is stored as the
	 * SPEAK_PEOPLE index into that array.
	 */
	public void showVoiceDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
		AdapterView.OnItemClickListener voiceItemListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PreferenceUtils.putPreference(context, PreferenceUtils.SPEAK_PEOPLE, position,
						PreferenceUtils.CONFIG_NAME);
				
				dialog.dismiss();
				settingsAdapter.notifyDataSetChanged();
			}
		};
		
		dialog = DialogUtils.showListDialog(context, VoiceConfig.VOICE_DISPLAY_NAMES, voiceItemListener);
		
	}
	
	private class SettingAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return MenuItems.SETTING_ITEMS.size();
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
			SettingItemHolder holder;
			
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				view = inflater.inflate(R.layout.item_setting, null);

				holder = new SettingItemHolder();
				holder.divider = view.findViewById(R.id.vw_line);
				holder.rightButton = (Button) view.findViewById(R.id.bt_right);
				holder.titleView = (TextView) view.findViewById(R.id.tv_auto_title);
				holder.textView = (TextView) view.findViewById(R.id.tv_auto_text);
				holder.iconView = (ImageView) view.findViewById(R.id.iv_auto_ico);

				view.setTag(holder);
			} else {
				holder = (SettingItemHolder) view.getTag();
			}
			
			HashMap<String, Object> map = MenuItems.SETTING_ITEMS.get(position);
			
			holder.titleView.setText((String) map.get("title"));
			holder.iconView.setImageResource((Integer) map.get("ico"));
			holder.textView.setText((String) map.get("text"));

			// Positions past 4 keep only the title, icon and text from the menu map, with no click
			// handler.
			switch (position) {
			case 0:	// 智能语音开关
				holder.divider.setVisibility(View.GONE);
				holder.rightButton.setOnClickListener(voiceClickListener);

				// Read on every draw of row 0, and wake-up on MainActivity.mVoiceService is
				// started or stopped each time, so every notifyDataSetChanged re-applies the
				// stored state.
				voiceEnabled = (boolean) PreferenceUtils.getPreference(context, PreferenceUtils.AWAKEN, false,
						PreferenceUtils.CONFIG_NAME);
				if (voiceEnabled) {
					holder.rightButton.setBackgroundResource(R.drawable.setting_on);
					MainActivity.mVoiceService.startWakeup();
				} else {
					holder.rightButton.setBackgroundResource(R.drawable.setting_off);
					MainActivity.mVoiceService.stopWakeup();
				}
				
				break;

			case 1:	// 选择人声
				holder.divider.setVisibility(View.VISIBLE);
				holder.rightButton.setOnClickListener(chooseVoiceListener);
				holder.rightButton.setBackgroundResource(R.drawable.setting_per_in);
				
				int pplIndex = (int) PreferenceUtils.getPreference(context,
						PreferenceUtils.SPEAK_PEOPLE, 0,
						PreferenceUtils.CONFIG_NAME);
				
				// Guards against a stored index past the array; if it holds four names, a stored 7
				// shows entry 0.
				if (pplIndex >= VoiceConfig.VOICE_DISPLAY_NAMES.length) {
					pplIndex = 0;
				}
				holder.textView.setText(VoiceConfig.VOICE_DISPLAY_NAMES[pplIndex]);
				break;
				
			case 2:	// 打开设置页 [设置 -> 地址导航设置]
				holder.divider.setVisibility(View.VISIBLE);
				holder.rightButton.setOnClickListener(openNaviSettingListener);
				holder.rightButton.setBackgroundResource(R.drawable.setting_per_in);
				
				// Replaces the text taken from the menu map for this row.
				holder.textView.setText("导航软件、常用地址等");
				break;
				
			case 3: // 打开权限设置
				holder.divider.setVisibility(View.VISIBLE);
				holder.rightButton.setOnClickListener(permissionClickListener);
				holder.rightButton.setBackgroundResource(R.drawable.setting_per_in);
				break;

			case 4:	// 关于
				holder.divider.setVisibility(View.VISIBLE);
				holder.rightButton.setOnClickListener(aboutClickListener);
				holder.rightButton.setBackgroundResource(R.drawable.setting_abo_in);
				break;
				
			default:
				
				break;
			}

			return view;
		}

	}
	
	/**
	 * Caches one settings row's child views so recycled rows skip findViewById.
	 */
	static class SettingItemHolder {
		View divider;
		Button rightButton;
		ImageView iconView;
		TextView titleView;
		TextView textView;
	}

}
