/*
 * Shows a doctor's consultation list under three tabs, each with its own refreshable RecyclerView
 * and adapter. A tab click sets the shared field current, and that field decides both which
 * adapter a network result goes to and how rows are drawn. Refresh, load-more, search and the
 * first load all call doPost on a new thread. doPost posts the request, parses the reply with
 * Gson, puts the page into the shared list temp, and sends a message code to the handler. The
 * handler then replaces or appends that adapter's data on the main thread.
 */
package com.norridex.NorriDexDoctor.activity.main;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ajguan.library.EasyRefreshLayout;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.norridex.NorriDexDoctor.R;
import com.norridex.NorriDexDoctor.activity.WebActivity;
import com.norridex.NorriDexDoctor.module.consult.ConsultInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jiguang.chat.utils.oss.SharedPreferenciesUtil;

import org.json.JSONObject;

/**
 * 医生端会话列表
 */
public class DoctorConsultActivity extends AppCompatActivity implements View.OnClickListener {
    RelativeLayout rl1, rl2, rl3;
    TextView tv1, tv2, tv3, tvRight;
    ImageView img1, img2, img3, imgBack;
    LinearLayout ll1, ll2, ll3;
    RecyclerView rv1, rv2, rv3;
    EasyRefreshLayout erl1, erl2, erl3;
    /**
     * One adapter per tab, all using the same row layout; each adapter's getData() list is what
     * the tab displays.
     */
    MyAdapter myAdapter1, myAdapter2, myAdapter3;
    /**
     * temp holds only the most recent page parsed by doPost; the handler copies it into an
     * adapter.
     */
    List<Object> list1, list2, list3, temp;
    EditText etInput;
    Button btnSearch;
    /**
     * current is the selected tab (1 to 3), pageN is the last page requested for tab N, and
     * totalPageN is the page count the server last reported for that tab.
     */
    int current = 1, page1 = 1, page2 = 1, page3 = 1, totalPage1, totalPage2, totalPage3, currentPage, currentTotalPage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 19 and above the status bar is made translucent so the layout can draw behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // initData must run before initView, because initView attaches the adapters that initData
        // creates; the first request can start before the views exist because the handler touches
        // only adapters.
        initData();
        initView();
    }

    /**
     * 初始化
     */
    public void initData() {
        // The adapters start with no list passed in; the handler later clears and appends through
        // getData(), so that list must be modifiable.
        myAdapter1 = new MyAdapter(R.layout.item_consult_layout, null);
        myAdapter2 = new MyAdapter(R.layout.item_consult_layout, null);
        myAdapter3 = new MyAdapter(R.layout.item_consult_layout, null);
        list1 = new ArrayList<>();
        list2 = new ArrayList<>();
        list3 = new ArrayList<>();
        temp = new ArrayList<>();
        // Network I/O cannot run on the Android main thread, so the first page-1 load runs on its
        // own thread and reports back through the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                doPost(null, 1);
            }
        }).start();
    }

    /**
     * 初始化View
     */
    public void initView() {
        setContentView(R.layout.activity_doctor_consult);
        rl1 = findViewById(R.id.rl1);
        rl2 = findViewById(R.id.rl2);
        rl3 = findViewById(R.id.rl3);
        tv1 = findViewById(R.id.tv1);
        tv2 = findViewById(R.id.tv2);
        tv3 = findViewById(R.id.tv3);
        tvRight = findViewById(R.id.tv_right);
        img1 = findViewById(R.id.img_read1);
        img2 = findViewById(R.id.img_read2);
        img3 = findViewById(R.id.img_read3);
        imgBack = findViewById(R.id.img_back);
        ll1 = findViewById(R.id.ll1);
        ll2 = findViewById(R.id.ll2);
        ll3 = findViewById(R.id.ll3);
        erl1 = findViewById(R.id.erl1);
        erl2 = findViewById(R.id.erl2);
        erl3 = findViewById(R.id.erl3);
        rv1 = findViewById(R.id.rv_list1);
        rv2 = findViewById(R.id.rv_list2);
        rv3 = findViewById(R.id.rv_list3);
        rv1.setAdapter(myAdapter1);
        rv2.setAdapter(myAdapter2);
        rv3.setAdapter(myAdapter3);
        rl1.setOnClickListener(this);
        rl2.setOnClickListener(this);
        rl3.setOnClickListener(this);
        tvRight.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        etInput = findViewById(R.id.et_input);
        btnSearch = findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);

        // The first tab starts on top and current is 1, so the first result fills myAdapter1.
        ll1.bringToFront();
        current = 1;
        initErlListener();
    }

    @Override
    public void onClick(View v) {
        // Each tab case recolours the three titles, raises that tab's panel and sets current;
        // switching tabs does not itself start a request.
        switch (v.getId()) {
            case R.id.rl1:
                tv1.setTextColor(getResources().getColor(R.color.colorPrimary));
                tv2.setTextColor(getResources().getColor(R.color.black));
                tv3.setTextColor(getResources().getColor(R.color.black));
                ll1.bringToFront();
                currentPage = page1;
                currentTotalPage = totalPage1;
                current = 1;
                break;
            case R.id.rl2:
                tv1.setTextColor(getResources().getColor(R.color.black));
                tv2.setTextColor(getResources().getColor(R.color.colorPrimary));
                tv3.setTextColor(getResources().getColor(R.color.black));
                ll2.bringToFront();
                currentPage = page2;
                currentTotalPage = totalPage2;
                current = 2;
                break;
            case R.id.rl3:
                tv1.setTextColor(getResources().getColor(R.color.black));
                tv2.setTextColor(getResources().getColor(R.color.black));
                tv3.setTextColor(getResources().getColor(R.color.colorPrimary));
                ll3.bringToFront();
                currentPage = page3;
                currentTotalPage = totalPage3;
                current = 3;
                break;
            case R.id.tv_right:
                // Opens WebActivity with the page name under the "url" extra and closes this list.
                Intent intent = new Intent(this, WebActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", "consultation.html");
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.img_back:
                finish();
                break;
            case R.id.btn_search:
                // Only plain spaces are removed, so " a b " becomes "ab"; an empty result shows a
                // toast instead of a request.
                String name = etInput.getText().toString().replaceAll(" ", "");
                if (name.length() > 0) {
                    Log.e("查找", "chenggong" + name);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A search always asks for page 1 with the name filter, so its result
                            // replaces the current tab's list (message 0, 2 or 4).
                            doPost(name, 1);
                        }
                    }).start();
                } else {
                    Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show();
                }

                break;
            default:
                break;
        }
    }


    public void initErlListener() {
        erl1.addEasyEvent(new EasyRefreshLayout.EasyEvent() {
            @Override
            public void onLoadMore() {
                // More pages are requested only while page1 is below the last reported total, and
                // the page number advances only if the last parsed page held exactly 10 items. For
                // example, with totalPage1 = 3, page1 = 1 and 10 items last returned, page1
                // becomes 2 and page 2 is fetched and appended.
                if (page1 < totalPage1) {
                    if (temp.size() == 10) {
                        page1++;
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            doPost(null, page1);
                        }
                    }).start();
                    // The load view is closed as soon as the thread starts; the rows arrive later
                    // through the handler.
                    erl1.closeLoadView();
                } else {
                    Toast.makeText(DoctorConsultActivity.this, "已加载全部", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onRefreshing() {
                // Refresh resets the tab to page 1, so its result replaces the list rather than
                // appending to it.
                page1 = 1;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        doPost(null, page1);
                    }
                }).start();
                // The spinner stops right away, before the request finishes.
                erl1.refreshComplete();
            }
        });
        // Tab 2 uses the same load-more and refresh rules with page2 and totalPage2.
        erl2.addEasyEvent(new EasyRefreshLayout.EasyEvent() {
            @Override
            public void onLoadMore() {
                if (page2 < totalPage2) {
                    if (temp.size() == 10) {
                        page2++;
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            doPost(null, page2);
                        }
                    }).start();
                    erl2.closeLoadView();
                } else {
                    Toast.makeText(DoctorConsultActivity.this, "已加载全部", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onRefreshing() {
                page2 = 1;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        doPost(null, page2);
                    }
                }).start();
                erl2.refreshComplete();
            }
        });
        // Tab 3 uses the same load-more and refresh rules with page3 and totalPage3.
        erl3.addEasyEvent(new EasyRefreshLayout.EasyEvent() {
            @Override
            public void onLoadMore() {
                if (page3 < totalPage3) {
                    if (temp.size() == 10) {
                        page3++;
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            doPost(null, page3);
                        }
                    }).start();
                    erl3.closeLoadView();
                } else {
                    Toast.makeText(DoctorConsultActivity.this, "已加载全部", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onRefreshing() {
                page3 = 1;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        doPost(null, page3);
                    }
                }).start();
                erl3.refreshComplete();
            }
        });
    }


    /**
     * A Handler made with no Looper argument is bound to the thread that creates the activity (the
     * main thread), so adapter changes happen where views can be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes come in pairs per tab: 0/1 for tab 1, 2/3 for tab 2, 4/5 for tab 3. The even
            // code replaces the data (page 1) and the odd code appends temp (later pages).
            switch (msg.what) {
                case 0:
                    myAdapter1.getData().clear();
                    myAdapter1.getData().addAll(temp);
                    myAdapter1.notifyDataSetChanged();
                    break;
                case 1:
                    myAdapter1.getData().addAll(temp);
                    myAdapter1.notifyDataSetChanged();
                    break;
                case 2:
                    myAdapter2.getData().clear();
                    myAdapter2.getData().addAll(temp);
                    myAdapter2.notifyDataSetChanged();
                    break;
                case 3:
                    myAdapter2.getData().addAll(temp);
                    myAdapter2.notifyDataSetChanged();
                    break;
                case 4:
                    myAdapter3.getData().clear();
                    myAdapter3.getData().addAll(temp);
                    myAdapter3.notifyDataSetChanged();
                    break;
                case 5:
                    myAdapter3.getData().addAll(temp);
                    myAdapter3.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * 适配器
     */
    public class MyAdapter extends BaseQuickAdapter<Object, BaseViewHolder> {

        public MyAdapter(int layoutResId, @Nullable List<Object> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, final Object item) {
            // Every item must be a ConsultInfo.Consult, since the list is only filled from
            // ConsultInfo.list; any other type would throw here.
            ConsultInfo.Consult consult = (ConsultInfo.Consult) item;
            helper.getView(R.id.img_head);
            //姓名
            ((TextView) helper.getView(R.id.tv_name)).setText(consult.patientName);
            //科目
            ((TextView) helper.getView(R.id.tv_right)).setText(consult.department);
            //患者主诉
            ((TextView) helper.getView(R.id.tv_desc)).setText(consult.complaint);
            TextView tvPrice = ((TextView) helper.getView(R.id.tv_price));
            //回复时间
            TextView tvTime = ((TextView) helper.getView(R.id.tv_time));
            //全部问题的底部
            RelativeLayout rlBottom = ((RelativeLayout) helper.getView(R.id.rl_bottom));
            // Price and reply time are set straight from the parsed fields.
            tvPrice.setText(consult.price);
            tvTime.setText(consult.replyTime);
            // The bottom bar follows the tab selected at bind time, not the adapter doing the
            // binding, so rows rebound after a tab switch take the new tab's rule: hidden only
            // when current is 2.
            switch (current) {
                case 1:
                    //未回答问题
                    rlBottom.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    //已回答问题
                    rlBottom.setVisibility(View.GONE);
                    break;
                case 3:
                    //全部问题
                    rlBottom.setVisibility(View.VISIBLE);
                    break;
                default:
            }
        }
    }


    /**
     * doPost获取信息
     */
    public void doPost(String name, int page) {
        Log.e("name", (name == null) + " ");
        try {
            // With org.json, putting null removes the key, so patientName is sent only for a
            // search and orderStatus is never sent.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("patientName", name);//患者姓名
            jsonObject.put("userType", 2);
            jsonObject.put("orderStatus", null);//会话状态
            jsonObject.put("pageIndex", page);//当前页
            // Posts the JSON body with a 5-second connect timeout and no read timeout.
            URL url = new URL("https://gateway.example/consult/consult/getConsultContentByUserId");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000); //设置连接超时为5秒
            conn.setRequestMethod("POST");//设置请求方式
            // The auth token is read from preferences under "jwt", with "" passed as the default.
            conn.setRequestProperty("jwt", SharedPreferenciesUtil.getData("jwt", "").toString());
            conn.setRequestProperty("Charset", "UTF-8");//设置编码Type
            conn.setRequestProperty("accept", "application/json");
            conn.setRequestProperty("Connection", "Keep-Alive");//维持长连接
            conn.setRequestProperty("Content-Type", "application/json");//这里application/json，发送过去就是JSON类型
            conn.setDoOutput(true);//设置是否向HttpURLConnection输出
            conn.setDoOutput(true);
            conn.connect();
            OutputStream out = conn.getOutputStream();
            out.write(jsonObject.toString().getBytes());
            out.flush();
            // Only HTTP 200 is parsed; any other status is logged and no handler message is sent,
            // so the list stays as it was.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Log.e("链接", "成功");
                StringBuffer buffer = new StringBuffer();
                //获取服务端的信息
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                //将获得的数据拼接成字符串
                String str = "";
                // Lines are joined without their line breaks, which is harmless for JSON.
                while ((str = reader.readLine()) != null) {
                    buffer.append(str);
                }
                Log.e("链接结果", buffer.toString());
                String json = buffer.toString();
                Gson gson = new Gson();
                ConsultInfo consultInfo= gson.fromJson(json, ConsultInfo.class);
                // temp is replaced with a new list rather than cleared, and the handler reads it
                // when it runs.
                temp = new ArrayList<Object>(consultInfo.list);

                // The reply goes to whichever tab is selected when the reply arrives. For example,
                // on tab 2 with page 3, totalPage2 is updated and message 3 appends the rows to
                // myAdapter2.
                switch (current) {
                    case 1:
                        totalPage1 = consultInfo.totalPage;
                        if (page == 1) {
                            handler.sendEmptyMessage(0);
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                        break;
                    case 2:
                        totalPage2 = consultInfo.totalPage;
                        if (page == 1) {
                            handler.sendEmptyMessage(2);
                        } else {
                            handler.sendEmptyMessage(3);
                        }
                        break;
                    case 3:
                        totalPage3 = consultInfo.totalPage;
                        if (page == 1) {
                            handler.sendEmptyMessage(4);
                        } else {
                            handler.sendEmptyMessage(5);
                        }
                        break;
                    default:
                }

                reader.close();
            } else {
                Log.e("链接", "失败");
            }

        } catch (Exception e) {
            // Any failure, such as a timeout, bad JSON or a missing list, is only logged, and the
            // displayed data is left unchanged.
            Log.e("exception", e.toString());
        }

    }

}
