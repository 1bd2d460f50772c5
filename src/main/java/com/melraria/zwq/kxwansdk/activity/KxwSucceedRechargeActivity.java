/*
 * Shows the recharged amount from the "money" extra, with a button that closes the screen; the
 * layout is chosen by orientation.
 */
package com.melraria.zwq.kxwansdk.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/* 充值成功页面，由微信支付结果页打开，extra "money"为充值金额 */
public class KxwSucceedRechargeActivity extends KxwBaseActivity {
    private TextView kxw_tvMoney;
    private Button kxw_btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Landscape gets the land layout; portrait and an undefined orientation both fall to the
        // port layout.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(getResources().getIdentifier("activity_kxw_succeed_recharge_land", "layout", getPackageName()));
        } else {
            // 竖屏
            setContentView(getResources().getIdentifier("activity_kxw_succeed_recharge_port", "layout", getPackageName()));
        }
        // Both layouts must define these ids, since the lookups are by name after either layout is
        // set.
        kxw_tvMoney = (TextView) findViewById(getResources().getIdentifier("kxw_tv_money", "id", getPackageName()));
        kxw_btnBack = (Button) findViewById(getResources().getIdentifier("kxw_btn_back", "id", getPackageName()));

        kxw_tvMoney.setText(getIntent().getStringExtra("money"));//充值金额
        //返回游戏
        kxw_btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
