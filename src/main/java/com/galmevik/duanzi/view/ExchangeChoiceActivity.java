/*
 * Lets the user pick a product to exchange coins for and submit the exchange. The pay type from
 * the launching Intent selects the title, the input hints and the footer tips. onCreate wires the
 * adapter's buy callback and loads the product list. Each buy passes local checks, then opens a
 * confirmation popup whose button posts the exchange. Both responses arrive in onNetFinished, told
 * apart by request code 200 (product list) or 100 (exchange), and update the shared items, account
 * and realName fields or the local balance.
 */
package com.galmevik.duanzi.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.model.Product;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.util.AppUtils;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.view.adapter.ExchangeChoiceAdapter;
import com.galmevik.duanzi.view.base.BaseActivity;
import com.galmevik.duanzi.widget.BackgroundPopup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeChoiceActivity extends BaseActivity {

    private EditText accountInput;
    private EditText nameInput;
    private ListView listView;

    private ExchangeChoiceAdapter adapter;

    private BackgroundPopup orderPopup;

    /**
     * Read once in onCreate. Values 1, 2 and 3 get their own title, hints and checks; any other
     * value keeps the title from TYPE_NAMES and the layout defaults.
     */
    int payType;

    /**
     * Filled only from the product-list response; the buy callback looks products up here by
     * adapter position.
     */
    private ArrayList<Product> items = new ArrayList<Product>();

    /**
     * Prefilled account and name sent back with the product list; refreshViews copies them into
     * the inputs.
     */
    private String account = "";
    private String realName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchangechoice_layout);

        // Defaults to 0 when the extra is absent and is used as an array index, so the value must
        // lie within ExchangeActivity.TYPE_NAMES.
        payType = getIntent().getIntExtra("extra", 0);
        initTitleBar(ExchangeActivity.TYPE_NAMES[payType]);

        accountInput = (EditText) findViewById(R.id.exchoice_account);
        nameInput = (EditText) findViewById(R.id.exchoice_name);
        listView = (ListView) findViewById(R.id.exchoice_list);

        // Types 1 and 2 hide the name field and only differ in title. Type 3 shows it and keeps
        // the default text input type for the account.
        if (payType == 1) {
            //话费充值
            initTitleBar("话费充值");
            accountInput.setHint("请输入手机号");
            accountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            nameInput.setVisibility(View.GONE);

        } else if (payType == 2) {
            //手机流量
            initTitleBar("手机流量");
            accountInput.setHint("请输入手机号");
            nameInput.setVisibility(View.GONE);

            accountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (payType == 3) {
            //支付宝

            initTitleBar("支付宝现金");
            accountInput.setHint("请输入支付宝账号");
            nameInput.setHint("真实姓名");
            nameInput.setVisibility(View.VISIBLE);
        }

        // The footer is added before setAdapter because ListView on platform versions before 4.4
        // accepts footers only before an adapter is set.
        setupFooter();

        adapter = new ExchangeChoiceAdapter(this, payType);
        listView.setAdapter(adapter);

        adapter.setOnBuyListener(new ExchangeChoiceAdapter.OnBuyListener() {
            @Override
            public void onBuy(int position) {

                // Resolved before any check, so the position must match an index in items, which
                // the adapter was last given in refreshViews.
                final Product product = items.get(position);

                // Checks run in this order and stop at the first failure. For example, a balance
                // of 500 against a 1000-coin product shows the balance message even if the phone
                // number is also malformed.
                if (TextUtils.isEmpty(accountInput.getText().toString())) {
                    showMessage("请输入手机号或账号");
                    return;
                }

                if (CurrentUser.getInstance().getBalance() < product.payCoins) {
                    showMessage("余额不足");
                    return;
                }

                // Only the length is checked, so any 11-character number passes.
                if ((payType == 1 || payType == 2) && accountInput.getText().toString().length() != 11) {
                    showMessage("请输入正确的手机号");
                    return;
                }

                if (payType == 3 && TextUtils.isEmpty(nameInput.getText().toString())) {
                    showMessage("请输入真实姓名");
                    return;
                }

                // No request is sent here; the exchange is only posted from the popup's button.
                showOrderDialog(accountInput.getText().toString(), nameInput.getText().toString(), product);
            }
        });

        loadExchangeInfo();
    }

    private void setupFooter() {
        View footerView = getLayoutInflater().inflate(R.layout.view_exchangechoice_foot_layout, null);

        // Line breaks come from the br tags, because Html.fromHtml treats the embedded newline as
        // ordinary whitespace.
        String tip1 = "<font color='#808080'>温馨提示:</font><br/>" +
                "<font color='#808080'>1、兑换到账时间为1-3个工作日，请注意查询，并可在交易记录里面查看结果。\n" +
                "</font><br/>";

        //默认隐藏
        footerView.findViewById(R.id.img1).setVisibility(View.GONE);
        footerView.findViewById(R.id.img2).setVisibility(View.GONE);

        // Only type 3 gets the two extra tips and the two images, which are hidden just above for
        // every other type.
        if (payType == 3) {
            //支付宝的特殊需求
            tip1 = "<font color='#808080'>温馨提示:</font><br/>" +
                    "<font color='#808080'>1、兑换到账时间为1-3个工作日，请注意查询，并可在交易记录里面查看结果。\n" +
                    "</font><br/>" +
                    "<font color='#808080'>2、申请支付宝提现前，请检查“我的-设置-隐私设置”中的“通过手机号找到我”或“通过会员名找到我”是否开启（如图1），" +
                    "如果没有开启，将有可能</font>" +
                    "<font color='#ff0000'>提现失败。</font><br/>" +
                    "<font color='#808080'>3、申请支付宝提现前，请检查支付宝是否完成实名制认证（如图2），如果没有开启，将有可能</font>" +
                    "<font color='#ff0000'>提现失败。</font>";

            footerView.findViewById(R.id.img1).setVisibility(View.VISIBLE);
            footerView.findViewById(R.id.img2).setVisibility(View.VISIBLE);

        }


        TextView tip1View = (TextView) footerView.findViewById(R.id.exchoice_foot_tip1);
        tip1View.setText(Html.fromHtml(tip1));

        // Passing the footer through non-clickable leaves it as plain content at the end of the
        // list.
        footerView.setClickable(false);
        listView.addFooterView(footerView);
        listView.setFooterDividersEnabled(false);
    }

    /**
     * Overwrites whatever the user has already typed with the server-supplied values.
     */
    private void refreshViews() {
        accountInput.setText(account);
        nameInput.setText(realName);

        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }


    /**
     * Called once from onCreate. The response is handled under request code 200.
     */
    private void loadExchangeInfo() {
        sendRequest(1700, 200, presenter.new RequestTask() {
            @Override
            public HttpUtils.HttpResult prepareResponse(HttpUtils.HttpResult httpResult) {
                String productUrl = JokeApi.exchangeProductUrl();
                String productParams = JokeApi.exchangeProductParams(payType);
                Logger.logInfo("ExchangeChoiceActivity", "params=" + productParams);
                return HttpUtils.sendRequest(productUrl, productParams);
            }
        });
    }

    private void requestExchange(final String account, final String realName, final Product product) {
        // The second argument (100 here, 200 for the product list) comes back as requestCode in
        // onNetFinished and is how the two responses are told apart there; requestId is 1700 for both.
        sendRequest(1700, 100, presenter.new RequestTask() {
            @Override
            public HttpUtils.HttpResult prepareResponse(HttpUtils.HttpResult httpResult) {
                String exchangeUrl = JokeApi.submitExchangeUrl();
                String exchangeParams = JokeApi.submitExchangeParams(product.productId, account, realName);
                HttpUtils.HttpResult result = HttpUtils.sendRequest(exchangeUrl, exchangeParams);
                // carry the price and the product name back to the completion callback
                result.retryCount = product.payCoins;
                result.location = product.name;
                return result;
            }
        });
    }

    @Override
    public void onNetFinished(int requestId, int requestCode, HttpUtils.HttpResult result) {
        super.onNetFinished(requestId, requestCode, result);

        Logger.logInfo("ExchangeChoiceActivity", "StatusCode=" + result.statusCode
                + ",HtmlContents=" + result.htmlContents);


        // The requestCode parameter is the request tag given to sendRequest, not result.retryCount,
        // which holds the price.
        if (requestCode == 100) {
            //兑换物品
            try {
                JSONObject obj = new JSONObject(result.htmlContents);
                // A non-empty Error string is shown and leaves the popup open with the balance
                // unchanged. Otherwise the local balance drops by the price carried in retryCount,
                // and the popup closes.
                if (obj.has("Error") && !TextUtils.isEmpty(obj.getString("Error"))) {
                    showMessage(obj.getString("Error"));
                } else {
                    //扣除本地
                    CurrentUser.getInstance().deductBalance(result.retryCount);

                    showMessage("兑换成功");
                    if (orderPopup != null) orderPopup.dismiss();
                }
            } catch (JSONException e) {
                // Unparseable exchange responses only log a stack trace; the user sees no message.
                e.printStackTrace();
            }
        } else if (requestCode == 200) {
            try {
                JSONObject obj = new JSONObject(result.htmlContents);
                if (obj.has("Error") && !TextUtils.isEmpty(obj.getString("Error"))) {
                    showMessage(obj.getString("Error"));
                    return;
                } else {

                    // A missing List throws JSONException, which skips the account fields below
                    // and still reaches refreshViews. Products are appended to items without
                    // clearing it first.
                    JSONArray itemArray = obj.getJSONArray("List");
                    for (int i = 0; i < itemArray.length(); i++) {
                        items.add(new Product(itemArray.getJSONObject(i)));
                    }

                    try {
                        // getString throws when the key is absent, so a missing Account or
                        // RealName becomes an empty string rather than aborting the parse.
                        account = obj.getString("Account");
                    } catch (Exception e) {
                        account = "";
                    }

                    try {
                        realName = obj.getString("RealName");
                    } catch (Exception e) {
                        realName = "";
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs after a parse failure too, but not after an Error response, which returns
            // first.
            refreshViews();
        }
    }

    //兑换物品
    private void showOrderDialog(String account, String realName, Product product) {

        // A new popup is built on every buy, and orderPopup keeps only the latest one, which is
        // the one the exchange response dismisses.
        orderPopup = new BackgroundPopup(this, R.layout.popupwindow_exchangechoice_layout);
        orderPopup.setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        orderPopup.setTitle("订单详情");
        orderPopup.setAnimationStyle(R.style.pop_anim);

        TextView accountTV = (TextView) orderPopup.getContentView().findViewById(R.id.dtrading_account);
        View nameLayout = orderPopup.getContentView().findViewById(R.id.dtrading_name_layout);
        TextView nameTV = (TextView) orderPopup.getContentView().findViewById(R.id.dtrading_name);
        TextView coinsTV = (TextView) orderPopup.getContentView().findViewById(R.id.dtrading_paycoins);

        Button buyBtn = (Button) orderPopup.getContentView().findViewById(R.id.dtrading_pay);

        accountTV.setText(account);

        if (payType == 3) {
            //支付宝
            nameLayout.setVisibility(View.VISIBLE);
            nameTV.setText(realName);
        } else {
            nameLayout.setVisibility(View.GONE);
        }
        coinsTV.setText(AppUtils.formatWithSeparators(product.payCoins) + "金币");

        // The values captured here were validated in the buy callback, so the exchange posts
        // exactly what the popup shows.
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestExchange(account, realName, product);
            }
        });

        // The keyboard is closed first so it does not cover the popup, which is anchored to the
        // bottom of the root layout.
        hideKeyboard();
        orderPopup.showAtLocation((View) findViewById(R.id.rootlayout), Gravity.BOTTOM, 0, 0);

    }


    /**
     * Pass 1, 2 or 3 to get a type-specific screen. The value travels under the "extra" key that
     * onCreate reads.
     */
    public static void start(Activity from, int payType) {
        Intent intent = new Intent(from, ExchangeChoiceActivity.class);
        intent.putExtra("extra", payType);
        from.startActivity(intent);
    }
}
