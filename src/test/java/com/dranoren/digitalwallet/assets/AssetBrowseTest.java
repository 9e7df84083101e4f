/*
 * Robolectric test, at a fixed screen size, of finding assets. The steps run in order, and each
 * relies on the ones before it. It searches from the dashboard and watches DWT, then browses a
 * one-page list and opens a USD detail to buy. Next it adds 20 currencies on the test API to make
 * two pages and searches across them. Last, it clears AssetList's static state by reflection to
 * act like a new process, whose disk cache then predates the added currencies.
 */
package com.dranoren.digitalwallet.assets;

import static com.dranoren.digitalwallet.TestBaseApplication.DW_ISSUER;
import static com.dranoren.digitalwallet.TestBaseApplication.assetRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoren.Host;
import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.digitalwallet.activity.AssetBrowserActivity;
import com.dranoren.digitalwallet.activity.AssetDetailActivity;
import com.dranoren.digitalwallet.activity.DashboardActivity;
import com.dranoren.digitalwallet.activity.ShopActivity;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.StellarClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Browse, search, watch and asset detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AssetBrowseTest {

    /** The position of the search suggestion that starts with the text. */
    private static int suggestion(SearchView search, String text) {
        // Walks the suggestions cursor from position 0 until moveToPosition fails past the end,
        // and matches column 1 by prefix. It returns -1 when nothing matches.
        Cursor cursor = search.getSuggestionsAdapter().getCursor();
        for (int i = 0; cursor.moveToPosition(i); i++) {
            if (cursor.getString(1).startsWith(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void searchAndBrowseOpenTheDetailToWatchAndBuy() throws Exception {
        TestBaseApplication.startAtDashboard();
        StellarClient dw = TestBaseApplication.dwWallet();
        TestBaseApplication.ensureAccount(DW_ISSUER);
        Activity dashboard = Host.settle();
        // The user searches, taps the suggestion and watches the asset.
        SearchView search = dashboard.findViewById(R.id.svAssetSearch);
        search.setQuery("dwt", false);
        AutoCompleteTextView box = search.findViewById(androidx.appcompat.R.id.search_src_text);
        // The click listener is called directly with the position found. The trailing space in
        // "DWT " keeps longer codes that begin with DWT from matching.
        box.getOnItemClickListener().onItemClick(null, null, suggestion(search, "DWT "), 0);
        Activity detail = Host.settle();
        assertEquals(AssetDetailActivity.class, detail.getClass());
        detail.findViewById(R.id.vwWatchAsset).performClick();
        dashboard = Host.settle();
        assertEquals(DashboardActivity.class, dashboard.getClass());
        // Watching gives the wallet a DWT balance and adds a DWT row to the dashboard's list.
        assertNotNull(TestBaseApplication.balance(dw.getAccountId(), "DWT"));
        assertNotNull(assetRow(dashboard, R.id.tokenValuesOrgRv, "DWT"));

        // Browsing: the whole list fits on one page, so there is no next page.
        dashboard.findViewById(R.id.lblBrowse).performClick();
        Activity browser = Host.settle();
        assertEquals(AssetBrowserActivity.class, browser.getClass());
        assertEquals("Page 1 of 1", ((TextView) browser.findViewById(R.id.lblPageCount)).getText().toString());
        // The next-page label is INVISIBLE rather than GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, browser.findViewById(R.id.lblNextPage).getVisibility());
        assetRow(browser, R.id.tokenValuesRv, "USD").performClick();
        detail = Host.settle();
        detail.findViewById(R.id.vwBuyAsset).performClick();
        Activity shop = Host.settle();
        assertEquals(ShopActivity.class, shop.getClass());
        assertEquals("USD", ((TextView) shop.findViewById(R.id.tvTitle)).getText().toString());

        // Twenty more on the server make two pages; a search from page 2 shows its 8 matches from the first.
        for (int i = 1; i <= 20; i++) {
            // Adds GRAIN1 to GRAIN8 and RICE9 to RICE20 under the issuer; exactly the eight grains
            // match the later search.
            TestBaseApplication.api.addCurrency("stellar.json", (i <= 8 ? "GRAIN" : "RICE") + i, DW_ISSUER);
        }
        Host.launch(DashboardActivity.class).findViewById(R.id.lblBrowse).performClick();
        browser = Host.settle();
        browser.findViewById(R.id.lblNextPage).performClick();
        assertEquals("Page 2 of 2", ((TextView) browser.findViewById(R.id.lblPageCount)).getText().toString());
        ((SearchView) browser.findViewById(R.id.svAssetSearch)).setQuery("grain", false);
        Host.settle();
        // The lower-case query matches all eight upper-case GRAIN codes.
        assertEquals(8, ((RecyclerView) browser.findViewById(R.id.tokenValuesRv)).getAdapter().getItemCount());

        // A new process serves the list cached on disk, without the grains, to a lookup while the server's new list is on its way.
        ReflectionHelpers.setStaticField(AssetList.class, "assetCache", null);
        // With the cache and instance set to null and the currency map emptied, AssetList starts
        // over. initializeAssetsCache is then invoked by reflection on the test application.
        ReflectionHelpers.setStaticField(AssetList.class, "mInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(AssetList.class, "currencyMap")).clear();
        ReflectionHelpers.callInstanceMethod(BaseApplication.class, RuntimeEnvironment.getApplication(), "initializeAssetsCache");
        // DWT is found at once from the list cached on disk. GRAIN1 appears only after Host.settle
        // lets the server's list arrive.
        assertNotNull(AssetList.findAssetDetails(DW_ISSUER, "DWT"));
        Host.settle();
        assertNotNull(AssetList.findAssetDetails(DW_ISSUER, "GRAIN1"));
    }
}
