/*
 * Sends store messages from the page through to the billing client. The tests cover product
 * queries, buys that end unpaid or failed, paid purchases that are logged and finished, and an
 * unfinished purchase confirmed from a dialog. Store answers on its own threads, so answer waits
 * with until for the message id and cuts that answer out of the page text. payload and json take
 * the part after the Messages tag. setUp clears the logged lines so the purchase-event checks see
 * only the current test's output.
 */
package com.fenrivel.base.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import com.android.billingclient.api.BillingClient;
import com.fenrivel.base.MainScreen;
import logging.Logger2;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page's store message through Messages and Store to the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * The start of an inapp buy's data. Callers append the quoted product id and the closing
     * brace.
     */
    private static final String INAPP = "{\"storeId\":\"s1\",\"type\":\"inapp\",\"itemId\":\"i1\",\"receiverId\":\"r1\",\"productId\":";
    private MainScreen screen;

    @Before
    public void setUp() {
        BillingClient.testReset(); // Store and the stand-in's account live as long as the process
        Logger2.getLines().clear();
        screen = new MainScreen(MainScreen.startUp());
    }

    @Test
    public void getAndUnpaidBuys() throws Exception {
        String products = answer(store("get", "{\"productIds\":[{\"type\":\"inapp\",\"product\":{\"id\":\"coins_100\"}},"
            + "{\"type\":\"subs\",\"product\":{\"id\":\"vip_yearly\"},\"group\":\"vip\"},{\"type\":\"inapp\",\"product\":{\"id\":\"gems\"}}]}"));
        assertTrue(products, products.contains("{\"productId\":\"coins_100\",\"type\":\"inapp\",\"title\":\"100 Coins\","
            + "\"description\":\"A handful of coins\",\"price\":\"$0.99\",\"priceAmountMicros\":990000,\"currency\":\"USD\"}"));
        assertTrue(products, products.contains("{\"productId\":\"vip_yearly\",\"type\":\"subs\",\"title\":\"VIP\",\"description\":\"VIP membership\","
            + "\"group\":\"vip\",\"offerToken\":\"vip:yearly\",\"pricingPhases\":[{\"price\":\"$24.99\""));
        // gems is left out of the answer entirely, and of the vip group only the yearly product is
        // listed.
        assertFalse(products, products.contains("gems") || products.contains("vip_monthly"));

        // The billing flow opens and ends unpaid: the page hears the cancellation.
        String cancelled = "{\"code\":\"PurchaseCancelled\"";
        assertTrue(answer(store("buy", INAPP + "\"coins_100\"}")).contains(cancelled));
        assertTrue(answer(store("buy", "{\"type\":\"subs\",\"productId\":\"vip_monthly\",\"group\":\"vip\"}")).contains(cancelled));
        // Buying gems, which get left out, fails with FailedToMakePurchase rather than
        // PurchaseCancelled.
        assertTrue(answer(store("buy", INAPP + "\"gems\"}")).contains("{\"code\":\"FailedToMakePurchase\""));
        // None of the three unpaid or failed buys may log a purchase event.
        assertFalse(String.join("\n", Logger2.getLines()).contains("event purchase"));

        assertTrue(answer(store("finishTransactions", "")).endsWith(" sOK"));
        assertTrue(answer(store("getActiveSubscriptions", "")).endsWith(" []"));
    }

    @Test
    public void paidPurchasesAreRecordedAndFinished() throws Exception {
        // coins_550 and vip_plus are asked for nowhere else, so each buy loads their details first.
        BillingClient.testPayFlows(true);
        JSONObject coins = json(answer(store("buy", INAPP + "\"coins_550\"}")));
        assertEquals("coins_550", coins.getString("productId"));
        String transactionId = coins.getString("transactionId");
        // The transaction id must be exactly 32 characters, and the logged purchase event repeats
        // it with the price value 4.99.
        assertEquals(32, transactionId.length());
        String events = String.join("\n", Logger2.getLines());
        assertTrue(events, events.contains("event purchase: currency=USD, order_id=GPA."));
        assertTrue(events, events.contains("product_id=coins_550, transaction_id=" + transactionId + ", value=4.99"));
        assertTrue(answer(store("finishTransactions", "")).endsWith(" sOK")); // consumed

        JSONObject vip = json(answer(store("buy", "{\"type\":\"subs\",\"productId\":\"vip_plus_monthly\",\"group\":\"vip_plus\"}")));
        assertEquals("vip_plus", vip.getString("productId"));
        // The payload is a JSON array. Its first entry must be the vip_plus purchase, with the
        // same token as the buy and already acknowledged.
        JSONObject active = new JSONArray(payload(answer(store("getActiveSubscriptions", "")))).getJSONObject(0);
        assertEquals("vip_plus", active.getString("group"));
        assertEquals(vip.getString("purchaseToken"), active.getString("purchaseToken"));
        assertTrue(active.getBoolean("acknowledged"));
    }

    @Test
    public void unfinishedPurchasesAskAndTryAgainFinishes() throws Exception {
        BillingClient.testAddUnfinishedPurchase("inapp", "coins_100", "tx1");
        String id = store("finishTransactions", "");
        AlertDialog dialog = null;
        // Polls up to 400 times at 5 ms, about two seconds, for the dialog. Each pass also checks
        // that nothing has reached the page while the dialog is pending.
        for (int i = 0; i < 400 && dialog == null; i++) {
            Thread.sleep(5);
            assertEquals("", screen.retrieve());
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        assertEquals("Unfinished purchase", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        // Pressing the positive button lets the pending finishTransactions answer with the
        // unfinished purchase. A second call then finds nothing left and answers OK.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        JSONObject done = json(answer(id));
        assertEquals("coins_100", done.getString("productId"));
        assertEquals("tx1", done.getString("transactionId"));
        assertTrue(answer(store("finishTransactions", "")).endsWith(" sOK"));
    }

    private String store(String action, String data) throws Exception {
        // data is put as a string, so the JSON data arrives quoted inside the argument array.
        return screen.send("store", new JSONArray().put(new JSONObject().put("action", action).put("data", data)).toString());
    }

    /** The page's answer to one message, waited for while Store works on its own threads. */
    private String answer(String id) throws InterruptedException {
        // Returns the whole page text once it contains the id with a space on each side.
        String all = screen.until(" " + id + " ");
        // Starts three characters before the space that precedes the id, which takes in the S01 or
        // F09 tag. For "... S01 abc sOK" this yields "S01 abc sOK", running to the end of the page
        // text.
        return all.substring(all.indexOf(" " + id + " ") - 3);
    }

    private static String payload(String answer) {
        // Expects the answer to contain Messages, and returns everything after the first space
        // that follows it.
        return answer.substring(answer.indexOf(' ', answer.indexOf("Messages")) + 1);
    }

    private static JSONObject json(String answer) throws Exception {
        // Only success answers are parsed. A failure answer fails the test with its own text as
        // the message.
        assertTrue(answer, answer.startsWith("S01"));
        return new JSONObject(payload(answer));
    }
}
