/*
 * Shows two paged lists of activities from the server under two tabs, one list for request type 1
 * and one for type 2, where tapping a tab shows only that list's area. Each list has its own
 * request (initData1, initData2) that runs on a new thread: it reads ids and keys from several
 * SharedPreferences files, signs the parameters, posts them, and hands the parsed rows to
 * mHandler. mHandler appends the rows on the main thread and refreshes the matching adapter.
 * Load-more on a list raises that list's page counter and reruns its request. Rows whose id was
 * opened before are marked from a "+"-joined id string saved per gid, and each row's button opens
 * a web page for that id with the latest token.
 */
package com.melraria.zwq.kxwansdk.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melraria.zwq.kxwansdk.ball.MyListView;
import com.melraria.zwq.kxwansdk.utils.ActivityInfo;
import com.melraria.zwq.kxwansdk.utils.ToastUtils;
import com.melraria.zwq.kxwansdk.utils.UrlInfo;
import com.melraria.zwq.kxwansdk.utils.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动界面
 */
public class KxwActivityActivity extends KxwBaseActivity {

    /**
     * Names of the SharedPreferences files that both requests read their parameters from.
     */
    private static final String UIDINFO = "uidInfo";
    private static final String LOGININFO = "loginInfo";
    private static final String LOGINNAME = "loginName";
    private static final String PHONEINFORMATION = "phoneInformation";
    private UrlInfo urlInfo = new UrlInfo();
    private TextView tvNow, tvAll, now, all;
    private LinearLayout layoutNow, layoutAll;
    private RelativeLayout layoutNowDown, layoutAllDown;
    private MyListView listNow, listAll;
    /**
     * Maps that are read or built on the worker thread of initData1; nowResult is the response map
     * whose code, activity, token and mes entries are used.
     */
    private Map<String, String> nowUidMap, nowLoginInfoMap, nowPhoneInfoMap, nowParams, nowResult, nowLoginNameMap;
    /**
     * Same roles as the now maps, for the initData2 request.
     */
    private Map<String, String> allUidMap, allLoginInfoMap, allPhoneInfoMap, allParams, allResult, allLoginNameMap;
    /**
     * gid read from loginInfo in initData1; it is the key under which seen activity ids are stored
     * and read in the check preferences.
     */
    private String gidNum="";
    private MyAdapter adapter;
    private MyAdapter2 adapter2;
    private ImageView ivBack;
    /**
     * Token from the latest successful response of either request; both threads overwrite it, and
     * the row buttons append whichever value is current to the page URL.
     */
    private String token="";
    /**
     * Page numbers that start at 0 and are sent as page for the type 1 and type 2 requests; each
     * load-more adds one before refetching.
     */
    private int page = 0;
    private int page2 = 0;
    /**
     * Rows shown by MyAdapter and MyAdapter2; they are only appended to, and only inside mHandler
     * on the main thread.
     */
    private ArrayList<ActivityInfo> data = new ArrayList<ActivityInfo>();
    private ArrayList<ActivityInfo> data2 = new ArrayList<ActivityInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by name at runtime with getIdentifier in this package;
        // an unknown name yields 0.
        setContentView(getResources().getIdentifier("activity_activity_land","layout",this.getPackageName()));
        // initView must run first because the requests and listeners below use the views it finds.
        initView();
        initData1();
        initData2();
        initListener();
        // The adapters can be attached after the threads start, since mHandler runs on the main
        // thread and cannot handle a result before onCreate returns.
        adapter = new MyAdapter();
        listNow.setAdapter(adapter);
        adapter2 = new MyAdapter2();
        listAll.setAdapter(adapter2);
    }

    public void initView() {
        ivBack = (ImageView) findViewById(getResources().getIdentifier("kxw_iv_back","id",this.getPackageName()));
        tvNow = (TextView) findViewById(getResources().getIdentifier("now_under","id",this.getPackageName()));
        tvAll = (TextView) findViewById(getResources().getIdentifier("all_under","id",this.getPackageName()));
        now = (TextView) findViewById(getResources().getIdentifier("tv_now","id",this.getPackageName()));
        all = (TextView) findViewById(getResources().getIdentifier("tv_all","id",this.getPackageName()));
        listNow = (MyListView) findViewById(getResources().getIdentifier("list_now","id",this.getPackageName()));
        listAll = (MyListView) findViewById(getResources().getIdentifier("list_all","id",this.getPackageName()));
        layoutNow = (LinearLayout) findViewById(getResources().getIdentifier("layout_now","id",this.getPackageName()));
        layoutAll = (LinearLayout) findViewById(getResources().getIdentifier("layout_all","id",this.getPackageName()));
        layoutNowDown = (RelativeLayout) findViewById(getResources().getIdentifier("layout_now_down","id",this.getPackageName()));
        layoutAllDown = (RelativeLayout) findViewById(getResources().getIdentifier("layout_all_down","id",this.getPackageName()));
    }

    /**
     * Fetches one page of the type 1 list on a new thread and reports the outcome through
     * mHandler; it returns at once, so a second load can start if load-more fires again before the
     * first one ends.
     */
    public void initData1() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //正在进行
                String path = urlInfo.getACTIVITYPATH();
                //参数uidInfo
                SharedPreferences preferences = getSharedPreferences(UIDINFO, Context.MODE_PRIVATE);
                // getAll returns every entry of the file; a missing uid key yields null here,
                // which goes into the params and into signSource as the text null.
                nowUidMap = (Map<String, String>) preferences.getAll();
                String uid = nowUidMap.get("uid");

                //参数loginInfo
                SharedPreferences sPreferences = getSharedPreferences(LOGININFO, Context.MODE_PRIVATE);
                nowLoginInfoMap = (Map<String, String>) sPreferences.getAll();
                String gid = nowLoginInfoMap.get("gid");
                // Copied out so the adapters can key the seen marks by gid; only this request sets
                // it, and it is written on this worker thread.
                gidNum = gid;
                String api_key = nowLoginInfoMap.get("api_key");
                String secret_key = nowLoginInfoMap.get("secret_key");

                //参数phoneInformation
                SharedPreferences sps = getSharedPreferences(PHONEINFORMATION, Context.MODE_PRIVATE);
                nowPhoneInfoMap = (Map<String, String>) sps.getAll();
                String imei = nowPhoneInfoMap.get("imei");//设备号
                String phone_sim = nowPhoneInfoMap.get("phone_sim");//sim卡标识
                String phone_id = nowPhoneInfoMap.get("phone_id");//phone标识
                //本地获取账号
                SharedPreferences sp = getSharedPreferences(LOGINNAME, Context.MODE_PRIVATE);
                nowLoginNameMap = (Map<String, String>) sp.getAll();
                String loginName = nowLoginNameMap.get("loginName");
                List<UserInfo> usersList = getUserList(KxwActivityActivity.this);

                // key is the stored key of the saved user whose login name and gid both match the
                // current ones; if none matches it stays empty, and if several match, the last one
                // in the list wins.
                String key = "";
                for (UserInfo info : usersList) {
                    if (info.getLoginName().equals(loginName) && info.getGid().equals(gid)) {
                        key = info.getKey();
                    }
                }
                //准备数据包
                nowParams = new HashMap<String, String>();
                nowParams.put("uid", uid);
                nowParams.put("gid", gid);
                nowParams.put("num", imei);
                nowParams.put("key", key);
                nowParams.put("api_key", api_key);
                //生成sign
                String signSource = uid + gid + imei + key + api_key;
                String sign = md5(md5(signSource) + secret_key);//获取sign
                nowParams.put("sign", sign);
                nowParams.put("phone_sim", phone_sim);
                nowParams.put("phone_id", phone_id);
                nowParams.put("a", "1");
                // type 1 is what separates this request from initData2, which sends 2; a is 1 in
                // both.
                nowParams.put("type", "1");
                nowParams.put("page", page + "");
                nowResult = sendPostRequestForAinfo(path, nowParams, "UTF-8");
                String mcode = nowResult.get("code");
                // Only code 1 counts as success; any other code, or no code at all, takes the
                // failure branch.
                if ("1".equals(mcode)) {
                    String activity = nowResult.get("activity");
                    token=nowResult.get("token");
                    try {
                        Message message = new Message();
                        //解析activity
                        JSONArray jsonArray = new JSONArray(activity);
                        // An empty array on page 0 sends nothing, so the list stays empty and the
                        // now view keeps its visibility; on a later page it sends what 2, so the
                        // list's load-more state is closed.
                        if(jsonArray.length() != 0){//数组不为空
                            // The rows go to mHandler, which adds them to data on the main thread.
                            ArrayList<ActivityInfo> rows = new ArrayList<ActivityInfo>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject temp = jsonArray.getJSONObject(i);
                                ActivityInfo cinfo = new ActivityInfo();
                                cinfo.parseJson(temp);
                                rows.add(cinfo);
                            }
                            message.obj = rows;
                            message.what = 0;
                            mHandler.sendMessage(message);
                        }else{
                            if (page > 0) {
                                message.what = 2;
                                mHandler.sendMessage(message);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed code shows its toast from this worker thread, which needs its own
                    // Looper for that. finish() closes the screen, and loopForToast() serves that
                    // queue until the toast is over, then this thread ends.
                    Looper.prepare();
                    ToastUtils.showToast(KxwActivityActivity.this, nowResult.get("mes"));
                    finish();
                    loopForToast();
                }
            }
        }).start();

    }

    /**
     * Same request as initData1, but for the type 2 list, using page2, message codes 1 and 3, and
     * its own maps; it does not set gidNum.
     */
    public void initData2() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //全部
                String path = urlInfo.getACTIVITYPATH();
                //参数uidInfo
                SharedPreferences preferences = getSharedPreferences(UIDINFO, Context.MODE_PRIVATE);
                allUidMap = (Map<String, String>) preferences.getAll();
                String uid = allUidMap.get("uid");

                //参数loginInfo
                SharedPreferences sPreferences = getSharedPreferences(LOGININFO, Context.MODE_PRIVATE);
                allLoginInfoMap = (Map<String, String>) sPreferences.getAll();
                String gid = allLoginInfoMap.get("gid");
                String api_key = allLoginInfoMap.get("api_key");
                String secret_key = allLoginInfoMap.get("secret_key");

                //参数phoneInformation
                SharedPreferences sps = getSharedPreferences(PHONEINFORMATION, Context.MODE_PRIVATE);
                allPhoneInfoMap = (Map<String, String>) sps.getAll();
                String imei = allPhoneInfoMap.get("imei");//设备号
                String phone_sim = allPhoneInfoMap.get("phone_sim");//sim卡标识
                String phone_id = allPhoneInfoMap.get("phone_id");//phone标识

                //本地获取账号
                SharedPreferences sp = getSharedPreferences(LOGINNAME, Context.MODE_PRIVATE);
                allLoginNameMap = (Map<String, String>) sp.getAll();
                String loginName = allLoginNameMap.get("loginName");
                List<UserInfo> usersList = getUserList(KxwActivityActivity.this);

                String key = "";
                for (UserInfo info : usersList) {
                    if (info.getLoginName().equals(loginName) && info.getGid().equals(gid)) {
                        key = info.getKey();
                    }
                }
                //准备数据包
                allParams = new HashMap<String, String>();
                allParams.put("uid", uid);
                allParams.put("gid", gid);
                allParams.put("num", imei);
                allParams.put("key", key);
                allParams.put("api_key", api_key);
                //生成sign
                String signSource = uid + gid + imei + key + api_key;
                String sign = md5(md5(signSource) + secret_key);//获取sign
                allParams.put("sign", sign);
                allParams.put("phone_sim", phone_sim);
                allParams.put("phone_id", phone_id);
                allParams.put("a", "1");
                allParams.put("type", "2");
                allParams.put("page", page2 + "");
                allResult = sendPostRequestForAinfo(path, allParams, "UTF-8");
                String mcode = allResult.get("code");
                if ("1".equals(mcode)) {
                    String activity = allResult.get("activity");
                    token = allResult.get("token");
                    try {
                        Message message = new Message();
                        //解析activity
                        JSONArray jsonArray = new JSONArray(activity);
                        // Same empty-page rule as initData1: nothing is sent on page 0, and what 3
                        // is sent on a later page.
                        if(jsonArray.length() != 0){//数组不为空
                            // Rows are gathered here and added to data2 only by mHandler, so data2
                            // changes only on the main thread, where MyAdapter2 reads it.
                            ArrayList<ActivityInfo> rows = new ArrayList<ActivityInfo>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject temp = jsonArray.getJSONObject(i);
                                ActivityInfo cinfo = new ActivityInfo();
                                cinfo.parseJson(temp);
                                rows.add(cinfo);
                            }
                            message.obj = rows;
                            message.what = 1;
                            mHandler.sendMessage(message);
                        }else{
                            if (page2 > 0) {
                                message.what = 3;
                                mHandler.sendMessage(message);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Failure handling mirrors the else branch of initData1 and closes the screen
                    // after the server's mes is shown.
                    Looper.prepare();
                    ToastUtils.showToast(KxwActivityActivity.this, allResult.get("mes"));
                    finish();
                    loopForToast();
                }

            }
        }).start();
    }

    /**
     * Wires the back button, the two tab headers and the load-more callbacks of both lists;
     * TargetApi only tells lint which API level to assume for this method.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void initListener() {
        //返回点击事件
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //正在进行事件
        layoutNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching tabs only toggles colors and visibility; both lists keep their loaded
                // rows, so switching back does not refetch, and GONE makes the hidden area take no
                // space.
                tvNow.setBackgroundColor(Color.parseColor("#ED7303"));
                tvAll.setBackgroundColor(Color.parseColor("#DDDDDD"));
                layoutNowDown.setVisibility(View.VISIBLE);
                layoutAllDown.setVisibility(View.GONE);
            }
        });

        //全部事件
        layoutAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvAll.setBackgroundColor(Color.parseColor("#ED7303"));
                tvNow.setBackgroundColor(Color.parseColor("#DDDDDD"));
                layoutAllDown.setVisibility(View.VISIBLE);
                layoutNowDown.setVisibility(View.GONE);
            }
        });

        //正在进行加载更多
        listNow.setOnLoadMoreListener(new MyListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The page is raised before the fetch, so the request asks for the next page: with
                // page 0 loaded, the first load-more requests page 1.
                page = page + 1;
                initData1();
            }
        });

        //全部加载更多
        listAll.setOnLoadMoreListener(new MyListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                page2 = page2 + 1;
                initData2();
            }
        });

    }

    /**
     * Created as a field while the activity is built on the main thread, so this Handler runs on
     * the main looper. A what of 0 or 1 brings new rows (obj) for the "now" or "all" list, added to
     * its data here, right before its adapter is notified; 2 or 3 means that list has no more rows.
     */
    @SuppressLint("HandlerLeak") private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://正在进行
                    // The first batch of rows hides the now view; later batches find it already
                    // gone.
                    if (now.getVisibility() == View.VISIBLE){
                        now.setVisibility(View.GONE);
                    }
                    data.addAll((ArrayList<ActivityInfo>) msg.obj);
                    adapter.notifyDataSetChanged();
                    // Page 0 is requested from onCreate rather than from a load-more, so there is
                    // no load-more state to close for it.
                    if (page > 0) {
                        listNow.setLoadCompleted();
                    }
                    break;
                case 1://全部
                    if (all.getVisibility() == View.VISIBLE){
                        all.setVisibility(View.GONE);
                    }
                    data2.addAll((ArrayList<ActivityInfo>) msg.obj);
                    adapter2.notifyDataSetChanged();
                    if (page2 > 0) {
                        listAll.setLoadCompleted();
                    }
                    break;
                case 2://已全部加载
                    // Reached only for an empty page after page 0; the toast says the list is
                    // fully loaded and the load-more state is closed.
                    ToastUtils.showToast(KxwActivityActivity.this,"已全部加载！");
                    listNow.setLoadCompleted();
                    break;
                case 3:
                    ToastUtils.showToast(KxwActivityActivity.this,"已全部加载！");
                    listAll.setLoadCompleted();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Renders data for the type 1 list; each row shows a status icon, a seen mark, a title, a
     * description and a button that opens the activity page.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater ;
        private boolean seen = false;

        public MyAdapter() {
            inflater = LayoutInflater.from(KxwActivityActivity.this);
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            // Views are recycled: a new row is inflated and its child views are cached in a
            // ViewHolder tag only when convertView is null; otherwise the cached holder is reused,
            // so every part below must be set again for each position.
            if (convertView == null) {
                convertView = inflater.inflate(getResources().getIdentifier("kxw_now_list_item","layout",getPackageName()), parent, false);
                vh = new ViewHolder();
                vh.btnCheck = (Button) convertView.findViewById(getResources().getIdentifier("btn_check_more","id",getPackageName()));
                vh.ivIcon = (ImageView) convertView.findViewById(getResources().getIdentifier("iv_icon","id",getPackageName()));
                vh.ivTag = (ImageView) convertView.findViewById(getResources().getIdentifier("iv_tag","id",getPackageName()));
                vh.tvTitle = (TextView) convertView.findViewById(getResources().getIdentifier("tv_title","id",getPackageName()));
                vh.tvDetail = (TextView) convertView.findViewById(getResources().getIdentifier("tv_detail","id",getPackageName()));
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            String status = data.get(position).getStatus();
            // status must be a decimal number or parseInt throws; 1, 2 and 3 pick the prepare,
            // ongoing and over icons, and any other number leaves whatever icon the reused view
            // last had.
            int sid = Integer.parseInt(status);
            switch (sid) {
                case 1:
                    vh.ivIcon.setImageResource(getResources().getIdentifier("kxw_prepare","drawable",getPackageName()));
                    break;
                case 2:
                    vh.ivIcon.setImageResource(getResources().getIdentifier("kxw_ongoing","drawable",getPackageName()));
                    break;
                case 3:
                    vh.ivIcon.setImageResource(getResources().getIdentifier("kxw_over","drawable",getPackageName()));
                    break;
            }
            final ViewHolder holder = vh;
            final String id = data.get(position).getId();
            // The stored id list is read from preferences again for every row drawn; a row counts
            // as seen if its id equals any stored entry.
            String str[] = getCheckArray();
            if (str != null && str.length >= 1) {
                for (int i = 0; i < str.length; i++) {
                    if (id.equals(str[i])) {
                        seen = true;
                    }
                }
            }
            // seen is a field shared by all rows. It is cleared right after use so one row's mark
            // does not carry over to the next row drawn.
            if (seen) {
                vh.ivTag.setImageResource(getResources().getIdentifier("kxw_check_more","drawable",getPackageName()));
                seen = false;
            } else {
                vh.ivTag.setImageResource(getResources().getIdentifier("kxw_uncheck_more","drawable",getPackageName()));
            }

            vh.tvTitle.setText(data.get(position).getTitle());
            vh.tvDetail.setText(data.get(position).getDescription());

            // A new listener replaces the old one on each bind, so a recycled button always acts
            // on the id and holder of its current position.
            vh.btnCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The mark is set and the id saved before the page opens, so the row is still
                    // marked when it is drawn again.
                    holder.ivTag.setImageResource(getResources().getIdentifier("kxw_check_more","drawable",getPackageName()));
                    saveCheckArray(id);
                    // The URL carries the row id as aid and the token held at click time, so it
                    // reflects the most recent successful request.
                    String activityWebUrl = urlInfo.getACTIVITYAUTHPATH() + "?aid=" + id + "&token=" + token;
                    if ("".equals(activityWebUrl)){
                        ToastUtils.showToast(KxwActivityActivity.this,"无效链接！");
                    }else {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(activityWebUrl);
                        intent.setData(content_url);
                        // resolveActivity returns null when no installed app handles a VIEW intent
                        // for this URL; in that case a toast is shown instead of starting an
                        // activity that would fail.
                        if (intent.resolveActivity(getPackageManager())!= null) {
//当有匹配程序时
                            ComponentName componentName = intent.resolveActivity(getPackageManager());
                            Log.i("torlavia-log-tag-web:","componentName = "+componentName.getClassName());
                            // createChooser asks the user to pick an app each time instead of
                            // going straight to a default one.
                            startActivity(Intent.createChooser(intent, "请选择浏览器"));
                        } else {
                            ToastUtils.showToast(KxwActivityActivity.this,"没有匹配的程序！");
                        }
                    }

                }
            });
            return convertView;
        }

        /**
         * Child views of one inflated row, stored as the row's tag so they are looked up once per
         * inflated view.
         */
        class ViewHolder {
            Button btnCheck;
            ImageView ivTag;
            ImageView ivIcon;
            TextView tvTitle, tvDetail;
        }
    }

    /**
     * Renders data2 for the type 2 list in the same way as MyAdapter, using the kxw_all_list_item
     * layout; seen marks come from the same gid key, so an id opened in either list is marked in
     * both.
     */
    private class MyAdapter2 extends BaseAdapter {
        private boolean seen = false;
        private LayoutInflater inflater;

        public MyAdapter2() {
            inflater = LayoutInflater.from(KxwActivityActivity.this);
        }

        @Override
        public int getCount() {
            return data2 == null ? 0 : data2.size();
        }

        @Override
        public Object getItem(int position) {
            return data2.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder2 vh = null;
            if (convertView == null) {
                convertView = inflater.inflate(getResources().getIdentifier("kxw_all_list_item","layout",getPackageName()), parent, false);

                vh = new ViewHolder2();
                vh.btnCheck = (Button) convertView.findViewById(getResources().getIdentifier("btn_check_more","id",getPackageName()));
                vh.ivIcon = (ImageView) convertView.findViewById(getResources().getIdentifier("iv_icon","id",getPackageName()));
                vh.ivTag = (ImageView) convertView.findViewById(getResources().getIdentifier("iv_tag","id",getPackageName()));
                vh.tvTitle = (TextView) convertView.findViewById(getResources().getIdentifier("tv_title","id",getPackageName()));
                vh.tvDetail = (TextView) convertView.findViewById(getResources().getIdentifier("tv_detail","id",getPackageName()));
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder2) convertView.getTag();
            }

            String status = data2.get(position).getStatus();
            // Same status rule as MyAdapter: a non-numeric status throws, and values outside 1 to
            // 3 keep the previous icon.
            int sid = Integer.parseInt(status);
            switch (sid) {
                case 1:
                    vh.ivIcon.setImageResource(getResources().getIdentifier("kxw_prepare","drawable",getPackageName()));
                    break;
                case 2:
                    vh.ivIcon.setImageResource(getResources().getIdentifier("kxw_ongoing","drawable",getPackageName()));
                    break;
                case 3:
                    vh.ivIcon.setImageResource(getResources().getIdentifier("kxw_over","drawable",getPackageName()));
                    break;
            }

            final ViewHolder2 holder = vh;
            final String id = data2.get(position).getId();
            String str[] = getCheckArray();
            if (str != null && str.length >= 1) {
                for (int i = 0; i < str.length; i++) {
                    if (id.equals(str[i])) {
                        seen = true;
                    }
                }
            }
            // Cleared after use for the same reason as in MyAdapter, since seen outlives a single
            // row.
            if (seen) {
                vh.ivTag.setImageResource(getResources().getIdentifier("kxw_check_more","drawable",getPackageName()));
                seen = false;
            } else {
                vh.ivTag.setImageResource(getResources().getIdentifier("kxw_uncheck_more","drawable",getPackageName()));
            }

            vh.tvTitle.setText(data2.get(position).getTitle());
            vh.tvDetail.setText(data2.get(position).getDescription());
            // Clicking marks the row, saves the id and opens the page exactly as in MyAdapter.
            vh.btnCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.ivTag.setImageResource(getResources().getIdentifier("kxw_check_more","drawable",getPackageName()));
                    saveCheckArray(id);
                    String activityWebUrl = urlInfo.getACTIVITYAUTHPATH() + "?aid=" + id + "&token=" + token;
                    if ("".equals(activityWebUrl)) {
                        ToastUtils.showToast(KxwActivityActivity.this,"无效链接！");
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(activityWebUrl);
                        intent.setData(content_url);
                        if (intent.resolveActivity(getPackageManager()) != null) {
//当有匹配程序时
                            ComponentName componentName = intent.resolveActivity(getPackageManager());
                            Log.i("torlavia-log-tag-web:", "componentName = " + componentName.getClassName());
                            startActivity(Intent.createChooser(intent, "请选择浏览器"));
                        } else {
                            ToastUtils.showToast(KxwActivityActivity.this,"没有匹配的程序！");
                        }
                    }
                }
            });

            return convertView;
        }

        class ViewHolder2 {
            Button btnCheck;
            ImageView ivTag;
            ImageView ivIcon;
            TextView tvTitle, tvDetail;
        }
    }

    //保存标记
    public void saveCheckArray(String id) {
        // Ids are stored as one string under gidNum, each followed by "+". Saving "5" into nothing
        // gives "5+", then saving "8" gives "5+8+". Saving "5" again returns without writing.
        SharedPreferences prefs = getSharedPreferences("check", Context.MODE_PRIVATE);
        //使用getString方法获得value，注意第2个参数是value的默认值
        String joinValue = prefs.getString(gidNum, "");
        String target = "";
        // An empty or absent entry starts the list with this id; otherwise the stored string is
        // split on + to look for a duplicate.
        if (joinValue == null || "".equals(joinValue)) {
            target = id + "+";
        } else {
            String str[] = joinValue.split("\\+");
            for (int i = 0; i < str.length; i++) {
                if (id.equals(str[i])) {
                    return;
                }
            }
            target = joinValue + id + "+";
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(gidNum, target);
        // commit writes synchronously on the calling thread, which here is the main thread that
        // handles the click.
        editor.commit();
    }

    //取得标记
    public String[] getCheckArray() {
        // Reads the same check file and gidNum key that saveCheckArray writes.
        SharedPreferences prefs = getSharedPreferences("check", Context.MODE_PRIVATE);
        String joinValue = prefs.getString(gidNum, "");
        String target[] = null;
        // Never returns null: no entry gives an empty array, and split drops the trailing empty
        // piece, so 5+8+ gives the two ids 5 and 8.
        if (joinValue == null || "".equals(joinValue)) {
            target = new String[0];
        } else {
            target = joinValue.split("\\+");
        }
        return target;
    }

}
