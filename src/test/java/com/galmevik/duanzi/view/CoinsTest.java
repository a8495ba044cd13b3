/*
 * Checks the coin history and exchange screens against StubServer. It covers the history rows of a
 * full account, the server's error for an unknown user id, and a successful exchange that lowers
 * both the server and the shown balances and is listed in the exchange history. It also covers
 * refusals for empty fields, too few coins, a bad phone number, and a name only the server
 * rejects. The exchange helpers follow one path: openProducts taps a product type and waits for
 * ExchangeChoiceActivity's list, exchange gets that activity back from the list's context to reach
 * its account and name fields, buy taps a row's buy button and returns the order popup, and
 * refusal taps the same button but expects only a toast. rows and texts read views as text joined
 * by newlines, as the expected strings show.
 */
package com.galmevik.duanzi.view;

import static com.galmevik.duanzi.view.MyTabTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galmevik.duanzi.AppTestCase;
import com.galmevik.duanzi.R;
import com.galmevik.duanzi.helper.PrefsConfig;
import com.galmevik.duanzi.model.CurrentUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Coin history and exchange, run from the app's start with a full account. */
public class CoinsTest extends AppTestCase {

    @Test
    public void coinHistoryListsTheAccountsIncome() {
        MainActivity main = fullUser("13900080011");
        main.findViewById(R.id.my_coinshistory).performClick();
        final ListView list = (ListView) launchNext(main, CoinsHistoryActivity.class).get().findViewById(R.id.ehistory_list);
        waitFor("the income rows", () -> list.getAdapter().getCount() > 1);
        // Row 0 is the header, and substring(0, 9) keeps exactly its three two-character labels
        // with their three newlines (2+1+2+1+2+1 = 9).
        assertEquals("时间\n说明\n金币\n", rows(list, 0).substring(0, 9));
        // The second row must end with the +50 phone-binding income of the account fullUser made.
        assertTrue(rows(list, 1), rows(list, 1).endsWith("\n绑定手机号\n+50\n"));
    }

    @Test
    public void coinHistoryShowsTheServersErrorForAnAccountItNoLongerKnows() {
        // The app starts signed in as a user id the server has no record of.
        PrefsConfig.setUserId("99999");
        MainActivity main = startApp().get();
        main.findViewById(R.id.main_my_layout).performClick();
        // Opening the My tab already shows the server's error. reset clears that toast, so the
        // history screen's own copy of the error is what the next wait sees.
        waitFor("the profile's error", () -> "用户不存在，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        main.findViewById(R.id.my_coinshistory).performClick();
        final ListView list = (ListView) launchNext(main, CoinsHistoryActivity.class).get().findViewById(R.id.ehistory_list);
        waitFor("the error", () -> "用户不存在，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // On the error, the list keeps a single item.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void exchangeTakesTheCoinsAndListsTheOrder() {
        MainActivity main = seedAccount("13900080012");
        // Account 10001's balance is read straight from the stub, so the 1000-coin cost can be
        // checked as a difference.
        int before = StubServer.balance("10001");
        main.findViewById(R.id.my_exchange).performClick();
        ExchangeActivity exchange = launchNext(main, ExchangeActivity.class).get();
        // The screen shows the balance as a double, so a balance of 5000 would appear as "5000.0".
        assertTrue(text(exchange, R.id.exchange_blance).endsWith(String.valueOf((double) before)));
        ListView products = openProducts(exchange, R.id.exchange_alipay);
        // The first row holds two products: 1 and 10 at 1,000 and 10,000 coins.
        assertTrue(rows(products, 0).startsWith("兑换\n1元\n价格:1,000金币\n兑换\n10元\n价格:10,000金币\n"));
        ((EditText) exchange(products).findViewById(R.id.exchoice_account)).setText("pay@example.com");
        ((EditText) exchange(products).findViewById(R.id.exchoice_name)).setText("张三");
        // The account and name typed before buying are what the order popup repeats, and the cost
        // shows as "1,000金币".
        final PopupWindow order = buy(products, 0);
        assertEquals("兑换账号\npay@example.com\n真实姓名\n张三\n支付金币\n1,000金币\n确认兑换\n", texts(order.getContentView()));
        order.getContentView().findViewById(R.id.dtrading_pay).performClick();
        // The popup closes once the order is accepted, and idle then runs the queued toast and
        // balance updates.
        waitFor("the exchange", () -> !order.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        assertEquals(before - 1000, StubServer.balance("10001"));
        // The My tab total reflects the same 1000-coin drop, formatted as a double.
        assertEquals(String.valueOf((double) before - 1000), text(main, R.id.my_total_coins_tx));

        exchange.findViewById(R.id.exchange_history).performClick();
        final ListView history = (ListView) launchNext(exchange, ExchangeHistoryActivity.class).get().findViewById(R.id.ehistory_list);
        // The list is polled until it has more than one item. Item 0 is the new order, still under
        // review, together with the account it pays to.
        waitFor("the orders", () -> history.getAdapter().getCount() > 1);
        String first = texts(history.getAdapter().getView(0, null, history));
        assertTrue(first, first.startsWith("审核中\n支付宝1元\n时间：") && first.endsWith("\n账号：pay@example.com\n"));

        // Reopening the same product type must fill in the account and name entered last time.
        products = openProducts(exchange, R.id.exchange_alipay);
        assertEquals("pay@example.com", ((EditText) exchange(products).findViewById(R.id.exchoice_account)).getText().toString());
        assertEquals("张三", ((EditText) exchange(products).findViewById(R.id.exchoice_name)).getText().toString());
    }

    @Test
    public void exchangeRefusesAnEmptyAccountANameTooFewCoinsAWrongPhoneAndWhatTheServerRefuses() {
        MainActivity main = seedAccount("13900080013");
        int before = StubServer.balance("10001");
        main.findViewById(R.id.my_exchange).performClick();
        ExchangeActivity exchange = launchNext(main, ExchangeActivity.class).get();
        ListView alipay = openProducts(exchange, R.id.exchange_alipay);
        EditText account = (EditText) exchange(alipay).findViewById(R.id.exchoice_account);
        EditText name = (EditText) exchange(alipay).findViewById(R.id.exchoice_name);
        // Each refusal is checked on its own: with one field emptied and the other valid, that
        // field's message is the one shown.
        account.setText("");
        assertEquals("请输入手机号或账号", refusal(alipay, 0));
        account.setText("pay@example.com");
        name.setText("");
        assertEquals("请输入真实姓名", refusal(alipay, 0));
        // Neither refusal opened an order popup.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        // A name made only of spaces passes the app's empty check, so the order popup opens and
        // the refusal comes from the server instead.
        name.setText("  ");
        PopupWindow order = buy(alipay, 0);
        order.getContentView().findViewById(R.id.dtrading_pay).performClick();
        waitFor("the server's refusal", () -> "请填写真实姓名".equals(ShadowToast.getTextOfLatestToast()));
        // After the server's refusal the popup stays open and neither balance has changed; a delta
        // of 0 makes the double comparison exact.
        assertTrue(order.isShowing());
        assertEquals(before, StubServer.balance("10001"));
        assertEquals(before, CurrentUser.getInstance().getBalance(), 0);

        ListView data = openProducts(exchange, R.id.exchange_liuliang);
        assertTrue(rows(data, 0).startsWith("兑换\n100M\n价格:5,000金币\n兑换\n500M\n价格:20,000金币\n"));
        ((EditText) exchange(data).findViewById(R.id.exchoice_account)).setText("1390008");
        // With the short number entered, row 1 is refused for coins while row 0 gets the
        // phone-number message.
        assertEquals("余额不足", refusal(data, 1));
        assertEquals("请输入正确的手机号", refusal(data, 0));
    }

    private static ListView openProducts(ExchangeActivity exchange, int type) {
        exchange.findViewById(type).performClick();
        final ListView list = (ListView) launchNext(exchange, ExchangeChoiceActivity.class).get().findViewById(R.id.exchoice_list);
        // The list is awaited until it has more than one item, and populateItems then builds its
        // child rows, so getChildAt works in buy and refusal.
        waitFor("the products", () -> list.getAdapter().getCount() > 1);
        shadowOf(list).populateItems();
        return list;
    }

    private static ExchangeChoiceActivity exchange(ListView products) {
        // The list's context is the choice activity, so the cast gives access to its input fields.
        return (ExchangeChoiceActivity) products.getContext();
    }

    /** Taps a product's buy button; returns the order popup it shows. */
    private static PopupWindow buy(ListView products, int row) {
        products.getChildAt(row).findViewById(R.id.itradingselect_buy).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String refusal(ListView products, int row) {
        // reset clears earlier toasts, so a tap that shows none returns null instead of an old
        // message; idle runs the main looper so the toast gets posted.
        ShadowToast.reset();
        products.getChildAt(row).findViewById(R.id.itradingselect_buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
