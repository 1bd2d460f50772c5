/*
 * Shows a two-tab gift screen: one list of gifts that can be received and one list of gift codes
 * already received. Three request paths (gift list, record list, receive) each run on a new
 * thread, read login and device values from shared preferences, sign the parameters and post them.
 * Results come back to the main thread through mHandler, which appends rows to data or data2 and
 * notifies MyAdapter or MyAdapter2. Pull-up loading on either list bumps page or page2 and repeats
 * that list's request, and a successful receive clears the records and reloads them from page 0.
 */
package com.melraria.zwq.kxwansdk.activity;

import android.annotation.TargetApi;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import com.melraria.zwq.kxwansdk.utils.GiftInfo;
import com.melraria.zwq.kxwansdk.utils.ReceiveCallback;
import com.melraria.zwq.kxwansdk.utils.RecordInfo;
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

/* 礼包页面的Activity */
public class KxwGiftActivity extends KxwBaseActivity{
    private ImageView ivBack;
    private TextView receiveUnder,recordUnder;
    private TextView tvReceive,tvRecord;
    private MyListView listReceive,listRecord;
    private LinearLayout layoutReceive,layoutRecord;
    private RelativeLayout layoutReceiveDown,layoutRecordDown;
    /**
     * Names of the preference files that all three request builders read; each holds string values
     * looked up by fixed keys.
     */
    private static final String UIDINFO="uidInfo";
    private static final String LOGININFO="loginInfo";
    private static final String PHONEINFORMATION="phoneInformation";
    private static final String LOGINNAME ="loginName";
    private Map<String, String> giftListUidMap,giftListLoginInfoMap,giftListPhoneInfoMap,giftListLoginNameMap,giftListParams,giftListResult;
    private Map<String, String> recordUidMap,recordLoginInfoMap,recordPhoneInfoMap,recordParams,recordResult;
    private Map<String, String> receiveUidMap,receiveLoginInfoMap,receivePhoneInfoMap,receiveLoginNameMap,receiveParams,receiveResult;
    private Map<String, String> recordLoginNameMap;
    private UrlInfo urlInfo = new UrlInfo();
    private MyAdapter adapter;
    private MyAdapter2 adapter2;
    private String gidNum = "";
    /**
     * Index of the gift-list page the next initData1 call asks for; 0 is the first page, loaded
     * from onCreate.
     */
    private int page = 0;
    /**
     * page2 works the same for records, and is set back to 0 after a successful receive so the
     * record list reloads from its start.
     */
    private int page2 = 0;//请求到次数是第几页,上拉加载时显示第几页
    /**
     * Rows accumulated across pages. The fetch threads hand each page to mHandler, which appends it
     * on the main thread; the adapters read them.
     */
    private ArrayList<GiftInfo> data = new ArrayList<GiftInfo>();
    /**
     * Record rows; message 4 empties this list before a reload adds fresh rows.
     */
    private ArrayList<RecordInfo> data2 = new ArrayList<RecordInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layouts and views are found by name through getIdentifier in the app's own package, so
        // each name used in this class must exist among the host app's resources.
        setContentView(getResources().getIdentifier("activity_gift_land", "layout", getPackageName()));
        initView();
        // The first-page requests start before the adapters are set. Their results reach mHandler
        // as messages on the main thread, and those run only after onCreate returns, when both
        // adapters exist.
        initData1();
        initData2();
        initListener();
        adapter = new MyAdapter();
        listReceive.setAdapter(adapter);
        adapter2 = new MyAdapter2();
        listRecord.setAdapter(adapter2);
    }

    public void initView() {
        ivBack = (ImageView) findViewById(getResources().getIdentifier("kxw_iv_back", "id", getPackageName()));
        receiveUnder = (TextView) findViewById(getResources().getIdentifier("receive_under", "id", getPackageName()));
        recordUnder = (TextView) findViewById(getResources().getIdentifier("record_under", "id", getPackageName()));
        tvReceive = (TextView) findViewById(getResources().getIdentifier("tv_receive", "id", getPackageName()));
        tvRecord = (TextView) findViewById(getResources().getIdentifier("tv_record", "id", getPackageName()));
        listReceive = (MyListView) findViewById(getResources().getIdentifier("list_receive", "id", getPackageName()));
        listRecord = (MyListView) findViewById(getResources().getIdentifier("list_record", "id", getPackageName()));
        layoutReceive = (LinearLayout) findViewById(getResources().getIdentifier("layout_receive", "id", getPackageName()));
        layoutRecord = (LinearLayout) findViewById(getResources().getIdentifier("layout_record", "id", getPackageName()));
        layoutReceiveDown = (RelativeLayout) findViewById(getResources().getIdentifier("layout_receive_down", "id", getPackageName()));
        layoutRecordDown = (RelativeLayout) findViewById(getResources().getIdentifier("layout_record_down", "id", getPackageName()));
    }

    /**
     * Fetches one page of the gift list, the one numbered by page when the thread runs, and
     * reports it to mHandler as code 0 (rows) or code 2 (later page empty).
     */
    public void initData1() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = urlInfo.getGIFTLISTPATH();
                SharedPreferences preferences = getSharedPreferences(UIDINFO, Context.MODE_PRIVATE);
                // getAll returns every entry of the file; the cast assumes all stored values are
                // strings, and get returns null for a missing key.
                giftListUidMap = (Map<String, String>) preferences.getAll();
                String uid = giftListUidMap.get("uid");//得到登录UID

                SharedPreferences sPreferences = getSharedPreferences(LOGININFO, Context.MODE_PRIVATE);
                giftListLoginInfoMap = (Map<String, String>) sPreferences.getAll();
                String gid = giftListLoginInfoMap.get("gid");//登录GID
                gidNum = giftListLoginInfoMap.get("gid");//GID
                String api_key = giftListLoginInfoMap.get("api_key");
                String secret_key = giftListLoginInfoMap.get("secret_key");

                SharedPreferences sps = getSharedPreferences(PHONEINFORMATION, Context.MODE_PRIVATE);
                giftListPhoneInfoMap = (Map<String, String>) sps.getAll();
                String imei = giftListPhoneInfoMap.get("imei");//设备号
                String phone_sim = giftListPhoneInfoMap.get("phone_sim");
                String phone_id = giftListPhoneInfoMap.get("phone_id");

                SharedPreferences sp = getSharedPreferences(LOGINNAME, Context.MODE_PRIVATE);
                giftListLoginNameMap = (Map<String, String>) sp.getAll();
                String loginName = giftListLoginNameMap.get("loginName");
                // Picks the key of the stored user whose login name and gid both match; if several
                // match, the last one wins, and if none match, key stays empty.
                List<UserInfo> users = getUserList(KxwGiftActivity.this);
                String key = "";
                for (UserInfo user : users) {
                    if (user.getLoginName().equals(loginName) && user.getGid().equals(gid)) {
                        key = user.getKey();
                    }
                }
                giftListParams = new HashMap<>();
                giftListParams.put("uid", uid);
                giftListParams.put("gid", gid);
                // In list requests gfid carries the same value as gid.
                giftListParams.put("gfid", gid);
                giftListParams.put("num", imei);
                giftListParams.put("key", key);
                giftListParams.put("api_key", api_key);

                // The signature is md5 over uid, gid, num, key and api_key joined in that order,
                // with a null value joined as the text null. That hash is then hashed again with
                // secret_key appended. gfid, page, phone_sim, phone_id and a are outside the
                // signature.
                String innerSign = md5(giftListParams.get("uid") + giftListParams.get("gid") + giftListParams.get("num") + giftListParams.get("key") + giftListParams.get("api_key"));
                String sign = md5(innerSign + secret_key);
                giftListParams.put("sign", sign);
                giftListParams.put("phone_sim", phone_sim);
                giftListParams.put("phone_id", phone_id);
                giftListParams.put("a", "1");//1  android
                // page is read here, on the worker thread, so onLoadMore must increment it before
                // starting this request.
                giftListParams.put("page", String.valueOf(page));
                giftListResult = sendPostRequestForGiftList(path, giftListParams, "UTF-8");
                // Only code "1" counts as success; any other code, including a missing one, takes
                // the toast branch.
                if ("1".equals(giftListResult.get("code"))) {
                    String mes = giftListResult.get("mes");
                    JSONArray array = null;
                    try {
                        Message message = new Message();
                        // mes must be JSON array text. If parsing fails, the exception is printed
                        // and no message is sent.
                        array = new JSONArray(mes);
                        // An empty array on page 0 sends no message, so the tvReceive hint stays
                        // visible. On later pages it ends the pull-up loading with a toast
                        // instead.
                        if (array.length() != 0) {
                            ArrayList<GiftInfo> rows = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                GiftInfo info = new GiftInfo();
                                info.parseJson(object);
                                rows.add(info);
                            }
                            // The page is built whole on this thread and handed over, so data
                            // itself is only changed on the main thread.
                            message.obj = rows;
                            message.what = 0;//请求服务器礼包列表
                            mHandler.sendMessage(message);
                        } else {
                            if (page > 0) {
                                message.what = 2;
                                mHandler.sendMessage(message);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A Toast needs a Looper on the calling thread, and this worker thread has
                    // none. loopForToast() runs this thread's queue until the toast is over, then
                    // the thread ends. A refused pull-up ends its loading state on the main thread.
                    Looper.prepare();
                    ToastUtils.showToast(KxwGiftActivity.this, giftListResult.get("mes"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listReceive.setLoadCompleted();
                        }
                    });
                    loopForToast();
                }
            }
        }).start();
    }

    /**
     * Same flow as initData1 for the received-code records, using page2 and handler codes 1 and 3.
     */
    public void initData2() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = urlInfo.getGIFTRECORDPATH();
                SharedPreferences preferences = getSharedPreferences(UIDINFO, Context.MODE_PRIVATE);
                recordUidMap = (Map<String, String>) preferences.getAll();
                String uid = recordUidMap.get("uid");

                SharedPreferences sPreferences = getSharedPreferences(LOGININFO, Context.MODE_PRIVATE);
                recordLoginInfoMap = (Map<String, String>) sPreferences.getAll();
                String gid = recordLoginInfoMap.get("gid");
                String api_key = recordLoginInfoMap.get("api_key");
                String secret_key = recordLoginInfoMap.get("secret_key");

                SharedPreferences sps = getSharedPreferences(PHONEINFORMATION, Context.MODE_PRIVATE);
                recordPhoneInfoMap = (Map<String, String>) sps.getAll();
                String imei = recordPhoneInfoMap.get("imei");//设备号
                String phone_sim = recordPhoneInfoMap.get("phone_sim");
                String phone_id = recordPhoneInfoMap.get("phone_id");

                SharedPreferences sp = getSharedPreferences(LOGINNAME, Context.MODE_PRIVATE);
                recordLoginNameMap = (Map<String, String>) sp.getAll();
                String loginName = recordLoginNameMap.get("loginName");
                List<UserInfo> users = getUserList(KxwGiftActivity.this);
                String key = "";
                for (UserInfo user : users) {
                    if (user.getLoginName().equals(loginName) && user.getGid().equals(gid)) {
                        key = user.getKey();
                    }
                }
                recordParams = new HashMap<>();
                recordParams.put("uid", uid);
                recordParams.put("gid", gid);
                recordParams.put("gfid", gid);
                recordParams.put("num", imei);
                recordParams.put("key", key);
                recordParams.put("api_key", api_key);

                // Records are signed with the same two-step md5 scheme and the same fields as the
                // gift list.
                String innerSign = md5(recordParams.get("uid") + recordParams.get("gid") + recordParams.get("num") + recordParams.get("key") + recordParams.get("api_key"));
                String sign = md5(innerSign + secret_key);
                recordParams.put("sign", sign);
                recordParams.put("phone_sim", phone_sim);
                recordParams.put("phone_id", phone_id);
                recordParams.put("a", "1");//1  android
                recordParams.put("page", String.valueOf(page2));
                recordResult = sendPostRequestForGiftRecord(path, recordParams, "UTF-8");
                if ("1".equals(recordResult.get("code"))) {
                    String mes = recordResult.get("mes");
                    JSONArray array = null;
                    try {
                        Message message = new Message();
                        array = new JSONArray(mes);
                        // After a receive resets page2 to 0, an empty answer sends nothing, so the
                        // cleared record list stays empty.
                        if (array.length() != 0) {
                            ArrayList<RecordInfo> rows = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                RecordInfo info = new RecordInfo();
                                info.parseJson(object);
                                rows.add(info);
                            }
                            message.obj = rows;
                            message.what = 1;
                            mHandler.sendMessage(message);
                        } else {
                            if (page2 > 0) {
                                message.what = 3;
                                mHandler.sendMessage(message);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Looper.prepare();
                    ToastUtils.showToast(KxwGiftActivity.this, recordResult.get("mes"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listRecord.setLoadCompleted();
                        }
                    });
                    loopForToast();
                }
            }
        }).start();
    }
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage runs on the main thread. Codes: 0 and 1 bring new gift or record rows (obj),
     * appended here before the adapter is notified; 2 and 3 mean a later page came back empty; 4
     * means a gift was received, and clears the record rows for their reload.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    //礼包列表
                    if (tvReceive.getVisibility() == View.VISIBLE) {
                        tvReceive.setVisibility(View.GONE);
                    }
                    data.addAll((ArrayList<GiftInfo>) msg.obj);
                    adapter.notifyDataSetChanged();
                    //设置加载完成
                    if (page > 0) {
                        listReceive.setLoadCompleted();
                    }
                    break;
                case 1:
                    //领取记录
                    if (tvRecord.getVisibility() == View.VISIBLE) {
                        tvRecord.setVisibility(View.GONE);
                    }
                    data2.addAll((ArrayList<RecordInfo>) msg.obj);
                    adapter2.notifyDataSetChanged();
                    //设置加载完成
                    if (page2 > 0) {
                        listRecord.setLoadCompleted();
                    }
                    break;
                case 2:
                    ToastUtils.showToast(KxwGiftActivity.this, "已全部加载！");
                    listReceive.setLoadCompleted();
                    break;
                case 3:
                    ToastUtils.showToast(KxwGiftActivity.this, "已全部加载！");
                    listRecord.setLoadCompleted();
                    break;
                case 4:
                    ToastUtils.showToast(KxwGiftActivity.this, "领取成功，请到领取记录查看礼包码");
                    // Cleared here on the main thread, since the adapter reads data2 during
                    // layout.
                    data2.clear();
                    adapter2.notifyDataSetChanged();
                    break;
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.M)
    public void initListener(){
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Tab switch: the tapped tab gets the first underline color and shows its panel, and the
        // other tab gets the second color and is hidden. Both lists keep their rows while hidden.
        layoutReceive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                receiveUnder.setBackgroundColor(Color.parseColor("#ED7303"));
                recordUnder.setBackgroundColor(Color.parseColor("#DDDDDD"));
                layoutReceiveDown.setVisibility(View.VISIBLE);
                layoutRecordDown.setVisibility(View.GONE);
            }
        });
        layoutRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordUnder.setBackgroundColor(Color.parseColor("#ED7303"));
                receiveUnder.setBackgroundColor(Color.parseColor("#DDDDDD"));
                layoutRecordDown.setVisibility(View.VISIBLE);
                layoutReceiveDown.setVisibility(View.GONE);

            }
        });
        //上拉加载
        listReceive.setOnLoadMoreListener(new MyListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //访问网络加载数据
                page++;
                initData1();
            }
        });
        listRecord.setOnLoadMoreListener(new MyListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //访问网络加载数据
                page2++;
                initData2();
            }
        });
    }

    /*领取*/
    public void doPost(final String id,final ReceiveCallback rcb) {
        // Receives the gift with the given id on a worker thread, signed like the list requests.
        // On code 1 it posts message 4 and then calls rcb.onSuccess on this worker thread.
        // Otherwise it shows a toast with the server message, and rcb is not called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = urlInfo.getGIFTRECEIVEPATH();
                SharedPreferences preferences = getSharedPreferences(UIDINFO, Context.MODE_PRIVATE);
                receiveUidMap = (Map<String, String>) preferences.getAll();
                String uid = receiveUidMap.get("uid");//得到登录UID

                SharedPreferences sPreferences = getSharedPreferences(LOGININFO, Context.MODE_PRIVATE);
                receiveLoginInfoMap = (Map<String, String>) sPreferences.getAll();
                String gid = receiveLoginInfoMap.get("gid");//得到登录GID
                String api_key = receiveLoginInfoMap.get("api_key");
                String secret_key = receiveLoginInfoMap.get("secret_key");

                SharedPreferences sps = getSharedPreferences(PHONEINFORMATION, Context.MODE_PRIVATE);
                receivePhoneInfoMap = (Map<String, String>) sps.getAll();
                String imei = receivePhoneInfoMap.get("imei");//设备号
                String phone_sim = receivePhoneInfoMap.get("phone_sim");
                String phone_id = receivePhoneInfoMap.get("phone_id");

                SharedPreferences sp = getSharedPreferences(LOGINNAME, Context.MODE_PRIVATE);
                receiveLoginNameMap = (Map<String, String>) sp.getAll();
                String loginName = receiveLoginNameMap.get("loginName");
                List<UserInfo> users = getUserList(KxwGiftActivity.this);
                String key = "";
                for (UserInfo user : users) {
                    if (user.getLoginName().equals(loginName) && user.getGid().equals(gid)) {
                        key = user.getKey();
                    }
                }
                receiveParams = new HashMap<>();
                receiveParams.put("uid", uid);
                receiveParams.put("gid", gid);
                // Here gfid carries the chosen gift's id, while the signed string still covers
                // only uid, gid, num, key and api_key.
                receiveParams.put("gfid", id);
                receiveParams.put("num", imei);
                receiveParams.put("key", key);
                receiveParams.put("api_key", api_key);

                String innerSign = md5(receiveParams.get("uid") + receiveParams.get("gid") + receiveParams.get("num") + receiveParams.get("key") + receiveParams.get("api_key"));
                String sign = md5(innerSign + secret_key);
                receiveParams.put("sign", sign);
                receiveParams.put("phone_sim", phone_sim);
                receiveParams.put("phone_id", phone_id);
                receiveParams.put("a", "1");//1  android
                receiveResult = sendPostRequestForGiftReceive(path, receiveParams, "UTF-8");
                if ("1".equals(receiveResult.get("code"))) {
                    // Message 4 is queued before onSuccess starts the reload thread, so the clear
                    // reaches the main queue ahead of the reload's rows message.
                    Message message = new Message();
                    message.what = 4;
                    mHandler.sendMessage(message);
                    rcb.onSuccess(receiveResult.get("mes") );
                } else {
                    Looper.prepare();
                    ToastUtils.showToast(KxwGiftActivity.this, receiveResult.get("mes"));
                    loopForToast();
                }
            }
        }).start();
    }

    //礼包列表显示适配器
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public MyAdapter() {
            inflater = LayoutInflater.from(KxwGiftActivity.this);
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
            // Child views are looked up once per inflated row and kept in its tag. A recycled row
            // reuses them, and every field is set again below.
            ViewHolder vh;
            if (convertView == null) {
                convertView = inflater.inflate(getResources().getIdentifier("kxw_receive_list_item", "layout", getPackageName()), parent, false);
                vh = new ViewHolder();
                vh.btnReceive = (Button) convertView.findViewById(getResources().getIdentifier("btn_receive", "id", getPackageName()));
                vh.tvTitle = (TextView) convertView.findViewById(getResources().getIdentifier("tv_title", "id", getPackageName()));
                vh.tvDetail = (TextView) convertView.findViewById(getResources().getIdentifier("tv_detail", "id", getPackageName()));
                vh.tvWay = (TextView) convertView.findViewById(getResources().getIdentifier("tv_way", "id", getPackageName()));
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.tvTitle.setText(data.get(position).getName());
            vh.tvDetail.setText("礼包内容：" + data.get(position).getContent());
            vh.tvWay.setText("使用方法：" + data.get(position).getReceive_way());
            String count = data.get(position).getCard_count();
            // Button state: is_get "1" shows received and disables it. Otherwise, a card_count of
            // 0 or less shows out of stock and disables it, and any other count enables it. For
            // example, is_get "0" with card_count "0" gives a disabled out-of-stock button.
            // card_count must be integer text for parseInt.
            if (data.get(position).getIs_get().equals("1")) {
                vh.btnReceive.setBackgroundResource(getResources().getIdentifier("kxw_button3", "drawable", getPackageName()));
                vh.btnReceive.setText("已 领 取");
                vh.btnReceive.setEnabled(false);
            } else {
                if (Integer.parseInt(count) <= 0) {
                    vh.btnReceive.setBackgroundResource(getResources().getIdentifier("kxw_button3", "drawable", getPackageName()));
                    vh.btnReceive.setText("已 领 完");
                    vh.btnReceive.setEnabled(false);
                } else {
                    vh.btnReceive.setBackgroundResource(getResources().getIdentifier("kxw_button", "drawable", getPackageName()));
                    vh.btnReceive.setText("领 取");
                    vh.btnReceive.setEnabled(true);
                }
            }
            // Captured for each bind because the same button is reused for other rows; the
            // listener is replaced every time, so a tap posts the row now shown.
            final String gfid = data.get(position).getGfid();
            final ViewHolder holder = vh;
                /*领取按钮监听*/
            vh.btnReceive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doPost(gfid, new ReceiveCallback() {
                        @Override
                        public void onSuccess(String result) {//请求服务器成功后,refresh领取记录列表
                            // A successful receive reloads the record list from page 0. The old
                            // rows are cleared first (message 4, on the main thread) so the new
                            // code is not appended after stale entries. This runs on doPost's
                            // worker thread.
                            page2=0;
                            initData2();
                        }
                        @Override
                        public void onFail(String erro) {

                        }
                    });
                    // The button is disabled as soon as the request starts, before the server
                    // answers, so a second tap cannot resend. The next bind of this row sets the
                    // button again from is_get in data.
                    holder.btnReceive.setBackgroundResource(getResources().getIdentifier("kxw_button3", "drawable", getPackageName()));
                    holder.btnReceive.setText("已 领 取");
                    holder.btnReceive.setEnabled(false);
                }
            });
            return convertView;
        }

        /**
         * Holds one row's child views so recycled rows skip the lookups by name.
         */
        class ViewHolder {
            Button btnReceive;
            TextView tvTitle, tvDetail, tvWay;
        }
    }

    //领取记录显示适配器
    private class MyAdapter2 extends BaseAdapter {
        private LayoutInflater inflater;

        public MyAdapter2() {
            inflater = LayoutInflater.from(KxwGiftActivity.this);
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder2 vh2;
            // Same holder pattern as the gift rows, with the record layout and its copy button.
            if (convertView == null) {
                convertView = inflater.inflate(getResources().getIdentifier("kxw_record_list_item", "layout", getPackageName()), parent, false);
                vh2 = new ViewHolder2();
                vh2.btnCopy = (Button) convertView.findViewById(getResources().getIdentifier("btn_copy", "id", getPackageName()));
                vh2.tvTitle = (TextView) convertView.findViewById(getResources().getIdentifier("tv_title", "id", getPackageName()));
                vh2.tvTime = (TextView) convertView.findViewById(getResources().getIdentifier("tv_time", "id", getPackageName()));
                vh2.tvCode = (TextView) convertView.findViewById(getResources().getIdentifier("tv_code", "id", getPackageName()));
                convertView.setTag(vh2);
            } else {
                vh2 = (ViewHolder2) convertView.getTag();
            }
            vh2.tvTitle.setText(data2.get(position).getName());
            vh2.tvTime.setText("领取时间：" + data2.get(position).getUsed_time());
            // Captured so the copy listener, replaced on each bind, copies this row's code.
            final String code = data2.get(position).getCardno();
            vh2.tvCode.setText("礼包码：" + code);
                /*复制按钮监听*/
            vh2.btnCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clip = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                    // Puts the code on the system clipboard as plain text, replacing whatever was
                    // there.
                    clip.setText(code);
                    ToastUtils.showToast(KxwGiftActivity.this, "复制成功");
                }
            });
            return convertView;
        }

        /**
         * Holds one record row's child views for reuse when the row is recycled.
         */
        class ViewHolder2 {
            Button btnCopy;
            TextView tvTitle, tvTime, tvCode;
        }
    }
}
