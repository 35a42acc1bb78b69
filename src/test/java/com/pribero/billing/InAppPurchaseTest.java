/*
 * Tests InAppPurchase against an InAppBillingStandIn store holding sku_a at $1.00 and sku_b at
 * $2.00. Replies are checked as strings in UnityPlayer.messages, which take the form
 * "object.method: body". Before each test the game starts again, clearing messages, and a new
 * store is built. The store is only reachable once bindStore has run, so a test can call
 * Initialize first to check the no-service path. buy drives the whole purchase round trip by hand,
 * from BillingResultActivity to the answered purchase screen.
 */
package com.pribero.billing;

import static com.pelratec.hotrol.Host.onGameThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingStandIn;
import com.pelratec.hotrol.Host;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
	private final InAppPurchase billing = new InAppPurchase();
	private Application app;
	/**
	 * A new store for each test, so no purchase carries over between tests.
	 */
	private InAppBillingStandIn store;

	@Before
	public void startGame() throws Exception {
		Host.startGame();
		app = RuntimeEnvironment.getApplication();
		store = new InAppBillingStandIn(app);
		store.addItem("sku_a", "$1.00", "Gems", "A bag of gems");
		store.addItem("sku_b", "$2.00", "Gold", "A pile of gold");
	}

	private void bindStore() {
		// Until this runs, binding the billing service fails, which Initialize reports as
		// RESULT=-3.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), store);
	}

	private String initialize() throws Exception {
		bindStore();
		onGameThread(() -> billing.Initialize("BillingHandler"));
		return last();
	}

	private static String last() {
		// Throws when no message has been sent yet.
		return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
	}

	/** BuyItem; the purchase screen, if it opens, answers paid (a test's own call) or cancelled. */
	private Activity buy(String sku, boolean paid) throws Exception {
		onGameThread(() -> billing.BuyItem(sku, 1001, "payload"));
		// BuyItem only records the start of BillingResultActivity; the test builds that activity
		// from the intent, then finds the purchase screen it started for a result. When no screen
		// was started, the activity is expected to finish on its own.
		Activity activity = Robolectric.buildActivity(BillingResultActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		if (screen != null)
			shadowOf(activity).receiveResult(screen.intent, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, paid ? store.pay(sku) : new Intent());
		return activity;
	}

	@Test
	public void initializeReportsSetupOnceAndNoServiceAsError() throws Exception {
		onGameThread(() -> billing.Initialize("BillingHandler"));
		assertEquals("BillingHandler.OnInitResult: RESULT=-3", last());
		// With no service bound, IabHelper reports billing unavailable, code 3, which appears in
		// the last error as "response: 3".
		assertTrue(billing.GetLastErrorMessage().contains("response: 3"));

		assertEquals("BillingHandler.OnInitResult: RESULT=0", initialize());
		onGameThread(() -> billing.Initialize("BillingHandler"));
		assertEquals("BillingHandler.OnInitResult: RESULT=0", last());
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void getItemInfoSendsEachItem() throws Exception {
		onGameThread(() -> billing.Initialize("BillingHandler"));
		// Called from the test thread, not the game thread; the '#'-separated SKUs give one
		// OnItemInfo message each.
		billing.GetItemInfo("sku_a#sku_b");
		assertEquals("BillingHandler.OnItemInfo: RESULT=-2", last());
		initialize();
		billing.GetItemInfo("sku_a#sku_b");
		int n = UnityPlayer.messages.size();
		// The messages come in request order: sku_a second to last, sku_b last.
		assertEquals("BillingHandler.OnItemInfo: RESULT=0\nSKU=sku_a\nPRICE=$1.00\nTITLE=Gems\nDESC=A bag of gems", UnityPlayer.messages.get(n - 2));
		assertEquals("BillingHandler.OnItemInfo: RESULT=0\nSKU=sku_b\nPRICE=$2.00\nTITLE=Gold\nDESC=A pile of gold", UnityPlayer.messages.get(n - 1));
	}

	@Test
	public void buyItemReportsUnsoldCancelledPaidAndOwned() throws Exception {
		onGameThread(() -> billing.Initialize("BillingHandler"));
		onGameThread(() -> billing.BuyItem("sku_a", 1001, "payload"));
		// Before a bound setup, BuyItem fails with RESULT=-5 and BILLING_RESULT=-2.
		assertEquals("BillingHandler.OnBuyResult: RESULT=-5\nBILLING_RESULT=-2", last());
		initialize();

		assertTrue(buy("sku_unsold", false).isFinishing());
		// The store refuses a SKU it doesn't sell with code 4 from getBuyIntent, so no purchase
		// screen opens and the activity finishes.
		assertEquals("BillingHandler.OnBuyResult: RESULT=-5\nBILLING_RESULT=4", last());

		assertTrue(buy("sku_a", false).isFinishing());
		// A cancelled screen reaches the plug-in as IabHelper's -1005 and is reported as
		// RESULT=-4; nothing becomes owned.
		assertEquals("BillingHandler.OnBuyResult: RESULT=-4\nBILLING_RESULT=-1005", last());
		assertEquals(0, billing.GetConsumableCount());

		buy("sku_a", true);
		String[] paid = last().split("\n");
		assertEquals("BillingHandler.OnBuyResult: RESULT=0", paid[0]);
		String json = paid[1].substring("JSON=".length()), signature = paid[2].substring("SIGNATURE=".length());
		assertTrue(json.contains("\"productId\":\"sku_a\"") && json.contains("\"developerPayload\":\"payload\""));
		// The VERIFY line is the JSON with each double quote replaced by a single quote, then
		// "-_-", then the signature.
		assertEquals("VERIFY=" + json.replace('"', '\'') + "-_-" + signature, paid[3]);

		// Owned and not consumed: the store refuses to sell it again.
		assertTrue(buy("sku_a", true).isFinishing());
		// The store answers 7 for a SKU already owned and not consumed.
		assertEquals("BillingHandler.OnBuyResult: RESULT=-5\nBILLING_RESULT=7", last());
		assertEquals(1, billing.GetConsumableCount());
	}

	@Test
	public void consumeItemConsumesOwnedOnly() throws Exception {
		initialize();
		buy("sku_a", true);
		String[] paid = last().split("\n");
		String json = paid[1].substring("JSON=".length()), signature = paid[2].substring("SIGNATURE=".length());

		billing.ConsumeItem(json, signature);
		assertEquals("BillingHandler.OnConsumeResult: RESULT=0", last());
		billing.ConsumeItem(json, signature);
		// The second consume is refused by the store with code 8, which IabHelper.consume raises
		// as an exception; the plug-in reports it as BILLING_RESULT=-1.
		assertEquals("BillingHandler.OnConsumeResult: RESULT=-5\nBILLING_RESULT=-1", last());
		assertTrue(billing.GetLastErrorMessage().contains("response: 8"));
		billing.ConsumeItem("not json", signature);
		// Input that won't parse as a purchase gives the same -1 result.
		assertEquals("BillingHandler.OnConsumeResult: RESULT=-5\nBILLING_RESULT=-1", last());
	}

	@Test
	public void getConsumableCountCountsOwnedItems() throws Exception {
		assertEquals(0, billing.GetConsumableCount());
		initialize();
		assertEquals(0, billing.GetConsumableCount());
		buy("sku_a", true);
		buy("sku_b", true);
		assertEquals(2, billing.GetConsumableCount());
	}

	@Test
	public void consumeInventoryReportsTheFirstOwnedPurchase() throws Exception {
		initialize();
		// False when nothing is owned; after one purchase it returns true and resends that
		// purchase's OnBuyResult message.
		assertFalse(billing.ConsumeInventory());
		buy("sku_b", true);
		String bought = last();
		// Cleared so that last() can only return the message ConsumeInventory sends.
		UnityPlayer.messages.clear();
		assertTrue(billing.ConsumeInventory());
		assertEquals(bought, last());
	}

	@Test
	public void clearInventoryConsumesEveryPurchase() throws Exception {
		initialize();
		buy("sku_a", true);
		buy("sku_b", true);
		billing.ClearInventory();
		assertEquals(0, billing.GetConsumableCount());
	}

	@Test
	public void disposeUnbindsAndLeavesBillingUninitialized() throws Exception {
		initialize();
		billing.Dispose();
		// Dispose unbinds the one connection; afterwards GetItemInfo behaves as if billing was
		// never initialized, giving RESULT=-2.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		billing.GetItemInfo("sku_a");
		assertEquals("BillingHandler.OnItemInfo: RESULT=-2", last());
	}
}
