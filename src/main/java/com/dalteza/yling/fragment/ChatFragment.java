/*
 * Renders the voice chat conversation, which is stored as a JSON array of string maps under the
 * "chatData" key of the VOICE_CHAT preferences. onResume parses that array into the static
 * chatRecords list and installs a fresh MessageAdapter. It also registers a preference listener
 * that reparses the list and refreshes the view whenever that preference file changes. onPause
 * unregisters the listener, and onDestroy wipes the stored data. Each record's "type" picks its
 * row: a nested list of route places, an alarm line, a riddle whose answer is revealed and spoken
 * on tap, or a plain message placed by sender.
 */
package com.dalteza.yling.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalteza.yling.R;
import com.dalteza.yling.activity.MainActivity;
import com.dalteza.yling.assistant.NavigationManager;
import com.dalteza.yling.constants.BroadcastActions;
import com.dalteza.yling.util.AppUtils;
import com.dalteza.yling.util.PreferenceUtils;
import com.dalteza.yling.util.ViewAnimationUtils;
import com.dalteza.yling.util.common.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 消息显示界面
 */
public class ChatFragment extends BaseFragment
{
    // 当前日志工具以及GSON
    private LogUtil logger = new LogUtil("ChatFragment", LogUtil.LogLevel.V);
    /**
     * Shared by every parse in this class; chat records and route places are read through generic
     * TypeTokens.
     */
    private Gson gson = new Gson();

    // 上下文
    private Context context;
    /**
     * Assigned in onResume, so onPause relies on a resume having come before it.
     */
    private SharedPreferences prefs;
    /**
     * Static, so it outlives this fragment instance. The adapter reads it directly on every call,
     * so new data appears by replacing this list and then calling notifyDataSetChanged.
     */
    public static ArrayList<HashMap<String, String>> chatRecords;
    /**
     * Holds the items of the route row rendered most recently.
     */
    public static ArrayList<HashMap<String, Object>> routeItems;

    // 导航器
    private NavigationManager navigator;

    // 已经回答过的问题
    private HashMap<Integer, Boolean> answeredRiddles = new HashMap<>();

    private ListView chatListView;
    private MessageAdapter adapter;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.context = activity;
        // A new navigator is built on each attach; it is used when a route place is tapped.
        this.navigator = new NavigationManager(this.context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        chatListView = (ListView) view.findViewById(R.id.lv_chat);

        // 处理滑动返回手势
        chatListView.setOnTouchListener(new TouchListener());

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // 销毁时清空聊天数据
        PreferenceUtils.putPreference(this.getActivity(), "chatData", "", PreferenceUtils.VOICE_CHAT);
        // After this write the next onResume starts with an empty list, because an empty value
        // skips parsing. The change listener was already removed in onPause, so this write does
        // not trigger a re-render.
        logger.debug("clear SPChatData");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        this.prefs.unregisterOnSharedPreferenceChangeListener(prefsChangeListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // 聊天记录数据源
        chatRecords = new ArrayList<>();
        String data = (String) PreferenceUtils.getPreference(this.getActivity(), "chatData", "",
                PreferenceUtils.VOICE_CHAT);
        logger.debug("onResume: " + data);

        // Empty text and an empty JSON array both leave chatRecords as the new empty list, with no
        // parsing.
        if (!data.isEmpty() && !"[]".equals(data))
        {
            chatRecords = gson.fromJson(data, new TypeToken<ArrayList<HashMap<String, String>>>()
            {
            }.getType());
        }

        // 每次恢复时重新设置adapter
        adapter = new MessageAdapter();
        // A new adapter on each resume makes the list re-read chatRecords as just loaded.
        chatListView.setAdapter(adapter);

        // 注册需要监控的变量改动监听器，需要卸载
        prefs = this.getActivity().getSharedPreferences(PreferenceUtils.VOICE_CHAT, Context.MODE_PRIVATE);
        // SharedPreferences keeps only weak references to its listeners, so holding
        // prefsChangeListener in a field is what keeps it registered.
        prefs.registerOnSharedPreferenceChangeListener(prefsChangeListener);
    }

    private class MessageAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return chatRecords.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            // Every call inflates a new row layout and does not reuse the recycled view passed in.
            // Any per-row state therefore has to be restored from fields such as answeredRiddles.
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            HashMap<String, String> item = chatRecords.get(position);

            logger.debug("getView type: " + item.get("type"));

            if ("route".equals(item.get("type")))
            {
                // 路线消息
                view = layoutInflater.inflate(R.layout.item_chat_route_list, parent, false);

                String text = item.get("text");
                // Replaced each time a route row is rendered, so it reflects the most recent route
                // row drawn.
                routeItems = new ArrayList<>();

                if (!text.isEmpty() && !"[]".equals(text))
                {
                    // Each place map carries "item", "title" and "snippet" for display, plus "lon"
                    // and "lat" for navigation. Gson turns JSON numbers inside an Object map into
                    // Double.
                    routeItems = gson.fromJson(text,
                            new TypeToken<ArrayList<HashMap<String, Object>>>()
                            {
                            }.getType());
                }

                // Gson returns null for the text "null", and that case skips building the route
                // list.
                if (routeItems != null)
                {
                    String[] froms = new String[] {"item", "title", "snippet"};
                    int[] tos = new int[] {R.id.tv_num, R.id.tv_name, R.id.tv_district};

                    SimpleAdapter simpleAdapter = new SimpleAdapter(context, routeItems, R.layout.item_chat_route_item,
                            froms, tos);

                    ListView routeListView = (ListView) view.findViewById(R.id.lv_route);

                    // 按条目数计算列表高度，每行约85
                    int height = AppUtils.dpToPx(context, routeItems.size() * 85);
                    ViewGroup.LayoutParams listLayoutParams = routeListView.getLayoutParams();
                    listLayoutParams.height = height;
                    routeListView.setLayoutParams(listLayoutParams);

                    routeListView.setAdapter(simpleAdapter);
                    routeListView.setOnItemClickListener(routeItemClickListener);

                    // 处理滑动返回手势
                    routeListView.setOnTouchListener(new TouchListener());
                }
            }
            else if ("alarm".equals(item.get("type")))
            {
                // 闹钟消息
                view = layoutInflater.inflate(R.layout.item_fragment_list_alarm, parent, false);
                TextView msgView = (TextView) view.findViewById(R.id.tv_chat);
                msgView.setText(item.get("text"));

                // 选择按钮的点击与触摸监听
                TextView selectView = (TextView) view.findViewById(R.id.tv_select);
                selectView.setOnClickListener(alarmSelectListener);
                selectView.setOnTouchListener(new TouchListener());
            }
            else if ("riddle".equals(item.get("type")))
            {
                // 点击回答问题
                view = layoutInflater.inflate(R.layout.item_fragment_list_riddle, parent, false);

                // 需要记录位置，并且一旦点击，立即隐藏
                final int itemPos = position;

                // 设置问题和答案
                String text = item.get("text");
                ArrayList<String> qa = new ArrayList<>();

                if (!text.isEmpty() && !"[]".equals(text))
                {
                    // The riddle text is a JSON array whose first element is the question and
                    // whose second is the answer. It must hold at least two elements for the get
                    // calls below.
                    qa = gson.fromJson(text, new TypeToken<ArrayList<String>>()
                    {
                    }.getType());
                }

                if (qa != null)
                {
                    final String question = qa.get(0);
                    final String answer = qa.get(1);

                    TextView msgView = (TextView) view.findViewById(R.id.tv_chat);
                    msgView.setText(question);

                    // 点击隐藏，弹出答案
                    final TextView selectView = (TextView) view.findViewById(R.id.tv_select);
                    final TextView answerView = (TextView) view.findViewById(R.id.tv_answer);

                    // A position marked in answeredRiddles is redrawn already answered; otherwise
                    // the freshly inflated row would show the select button again.
                    if ((answeredRiddles.get(itemPos) != null) && answeredRiddles.get(itemPos))
                    {
                        selectView.setVisibility(View.GONE);
                        answerView.setVisibility(View.VISIBLE);
                        answerView.setText(answer);
                    }

                    selectView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            selectView.setVisibility(View.GONE);
                            answerView.setVisibility(View.VISIBLE);
                            answerView.setText(answer);

                            // 朗读答案，记录位置已经点击过
                            MainActivity.mVoiceService.speak(answer);
                            // Keyed by position in chatRecords, so the mark follows the row index,
                            // not the riddle text.
                            answeredRiddles.put(itemPos, true);
                        }
                    });

                    selectView.setOnTouchListener(new TouchListener());
                }
            }
            else
            {
                // 普通消息
                boolean isPeople = "people".equals(item.get("type"));

                view = layoutInflater.inflate(isPeople ? R.layout.item_fragment_list_right
                        : R.layout.item_fragment_list_left, parent, false);

                TextView msgView = (TextView) view.findViewById(R.id.tv_chat);
                msgView.setText(item.get("text"));
            }

            return view;
        }
    }

    private View.OnClickListener alarmSelectListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        }
    };

    private AdapterView.OnItemClickListener routeItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The SimpleAdapter returns the tapped row's place map, the same map that was parsed
            // from the route text.
            HashMap<String, Object> info = (HashMap<String, Object>) parent.getItemAtPosition(position);

            // 从收到的消息中记录发送地点
            String title = (String) info.get("title");
            String des = (String) info.get("snippet");
            // Casting to double unboxes the Double that Gson produced, so both coordinates must be
            // present in the map.
            double lon = (double) info.get("lon");
            double lat = (double) info.get("lat");

            // 停止播放，播报即将前往的地点
            MainActivity mainActivity = (MainActivity) getActivity();
            // Stops the current speech first, then announces the destination through the chat path
            // before navigation starts.
            mainActivity.stopSpeech();
            mainActivity.startSpeechWithChat("即将前往" + title);

            Log.i("processNavigation", "onItemClick: " + navigator);
            navigator.navigateToAddress(title, des, lon, lat);

            // 结束动画
            if (ViewAnimationUtils.isScaleRunning())
            {
                AppUtils.sendTypedBroadcast(BroadcastActions.ACTION_WAVE_ANIMATION, "stop");
            }
        }
    };

    // 监听器，处理普通聊天消息
    private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // Runs for a change to any key in the VOICE_CHAT file, and always rereads "chatData"
            // instead of using the changed key.
            String data = (String) PreferenceUtils.getPreference(getActivity(), "chatData", "",
                    PreferenceUtils.VOICE_CHAT);

            logger.debug("ChangeListener: " + data);

            // An empty or cleared value leaves the current records on screen; only a non-empty
            // array replaces chatRecords and refreshes the list.
            if (!data.isEmpty() && !"[]".equals(data))
            {
                chatRecords = gson.fromJson(data, new TypeToken<ArrayList<HashMap<String, String>>>()
                {
                }.getType());
                adapter.notifyDataSetChanged();
            }
        }
    };
}
