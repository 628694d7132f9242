/*
 * Drives the zone-unlock popup for zone 2 on a live map activity and checks its option rows,
 * counters and buttons against engine values held in static fields. setUp builds and resumes the
 * map and registers this test on the default EventBus, so onEvent records every
 * ShowZoneUnlockTypeEvent as "zone type". It then seeds 5 of 9 stars, 2 tickets, the mastery,
 * COPPA and Facebook flags and a 40-buck catalog item. Each show() builds a new popup, so a test
 * can change the engine fields and call it again to see the new state.
 */
package biz.obralin.toonrunner;

import static biz.obralin.toonrunner.ZoneUnlockPopup.ZoneUnlockType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavex.rabbit.runner.looneytunedash.R;
import com.meldelix.alravan.AlravanJNI;
import com.meldelix.alravan.events.ConnectedSnidChangeEvent;
import com.meldelix.alravan.events.ShowZoneUnlockTypeEvent;
import com.meldelix.alravan.map.AlravanEpisodeActivity.HandleIdentitiesChangeType;
import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.model.Item;
import com.zenbenia.ui.MyEpisodeActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ZoneUnlockPopupTest {
    /**
     * Kept so tearDown can take this same activity through pause, stop and destroy after the test.
     */
    private ActivityController<MyEpisodeActivity> map;
    private ZoneUnlockPopup popup;
    /**
     * Filled by onEvent in posting order; tests compare its toString, so the order of clicks
     * decides the expected string.
     */
    private final List<String> posted = new ArrayList<String>();

    /**
     * Greenrobot EventBus finds this handler by its onEvent name and parameter type once setUp
     * registers the test, and calls it for every ShowZoneUnlockTypeEvent posted while the test is
     * registered.
     */
    public void onEvent(ShowZoneUnlockTypeEvent e) {
        posted.add(e.zoneId + " " + e.unlockType);
    }

    @Before
    public void setUp() {
        StubReset.reset();
        map = Robolectric.buildActivity(MyEpisodeActivity.class).setup();
        EventBus.getDefault().register(this);
        // A chained assignment, so all three flags become true.
        ToonInGameJNI.zoneMasteryAvailable = AlravanJNI.coppaPassed = AlravanJNI.facebookConnected = true;
        // Zone 2 gets 5 earned and 9 required stars, which the first test expects to read as
        // "5/9".
        ToonInGameJNI.zoneStarsEarned.put(2, 5);
        ToonInGameJNI.zoneStarsRequired.put(2, 9);
        // Shown as the numerator of "2/3"; signInChangesRefreshTextsOrPostFriends raises it to 3
        // to see "3/3".
        AlravanJNI.zoneTicketsReceived = 2;
        // The item's price of 40 is what the Buy button is expected to read; a later step clears
        // the catalog and expects the buy container to be hidden.
        Economy.catalog.put("lt.zones.unlock_with_bucks", new Item("lt.zones.unlock_with_bucks", "Zone", 40, null, null));
    }

    @After
    public void tearDown() {
        // EventBus.getDefault() is a process-wide instance, so unregistering leaves the next
        // test's instance, registered in its own setUp, as the only subscriber.
        EventBus.getDefault().unregister(this);
        map.pause().stop().destroy();
    }

    /** Shows the popup for zone 2 on the map, as the engine does. */
    private void show() {
        // A new instance on every call, so each show() reflects the engine fields as they are at
        // that moment.
        popup = ZoneUnlockPopup.newInstance(2);
        Popup.showPopup(popup, "fragment_zone_unlock", map.get());
        // Runs the pending main-looper work so the fragment is added and its views exist before
        // the helpers read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        // Lookups go through the popup field, so they always read the popup shown most recently.
        return popup.popupView.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean visible(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void optionsFollowTheEngineState() {
        show();
        assertTrue(popup.isAdded());
        // Earned over required stars for zone 2: 5 and 9 from setUp.
        assertEquals("5/9", text(R.id.zone_unlock_item1_fraction_text));
        assertTrue(visible(R.id.zone_unlock_item1_layout) && visible(R.id.zone_unlock_item2_layout));
        // With Facebook connected, row 2 shows and its alternative row 2b stays hidden.
        assertFalse(visible(R.id.zone_unlock_item2b_layout));
        assertEquals("2/3", text(R.id.zone_unlock_item2_fraction_text));
        assertEquals("40", text(R.id.zone_unlock_buy_button));
        assertEquals("Unlock the next episode now", text(R.id.zone_unlock_item3_text));

        // Second state: no mastery, Facebook not connected, the incentive available and an empty
        // catalog.
        ToonInGameJNI.zoneMasteryAvailable = AlravanJNI.facebookConnected = false;
        AlravanJNI.facebookIncentiveAvailable = true;
        Economy.catalog.clear();
        show();
        // Expected: without mastery row 1 hides, and without the Facebook connection row 2 gives
        // way to row 2b with the incentive icon.
        assertFalse(visible(R.id.zone_unlock_item1_layout) || visible(R.id.zone_unlock_item2_layout));
        assertTrue(visible(R.id.zone_unlock_item2b_layout) && visible(R.id.options_item_incentive_icon));
        assertEquals("Earn 5", text(R.id.zone_unlock_incentive_text));
        assertEquals(R.drawable.icon_incentive_small, icon());
        assertFalse(visible(R.id.zone_unlock_buy_button_container));
        assertEquals("Go online to buy this episode", text(R.id.zone_unlock_item3_text));

        // Without the incentive, row 2b drops the incentive icon and text and its image falls back
        // to the Facebook icon.
        AlravanJNI.facebookIncentiveAvailable = false;
        show();
        assertFalse(visible(R.id.options_item_incentive_icon) || visible(R.id.zone_unlock_incentive_text));
        assertEquals(R.drawable.icon_facebook, icon());

        // With COPPA not passed, both social rows (2 and 2b) are expected to hide.
        AlravanJNI.coppaPassed = false;
        show();
        assertFalse(visible(R.id.zone_unlock_item2_layout) || visible(R.id.zone_unlock_item2b_layout));

        // With unlockEpisodesOnInstallExperiment on, only row 1 shows while lastAccessibleLevel 3
        // is below zone 1's last level 5; at 5, rows 2b and 3 come back. Row 2b rather than row 2
        // shows because facebookConnected is still false.
        ToonInGameJNI.zoneMasteryAvailable = AlravanJNI.coppaPassed = AlravanJNI.unlockEpisodesOnInstallExperiment = true;
        ToonInGameJNI.lastAccessibleLevel = 3;
        ToonInGameJNI.lastLevelIdInZone.put(1, 5);
        show();
        assertTrue(visible(R.id.zone_unlock_item1_layout));
        assertFalse(visible(R.id.zone_unlock_item2_layout) || visible(R.id.zone_unlock_item2b_layout)
                || visible(R.id.zone_unlock_item3_layout));
        assertEquals("Beat every level to unlock the next episode", text(R.id.zone_unlock_item1_text));
        ToonInGameJNI.lastAccessibleLevel = 5;
        show();
        assertTrue(visible(R.id.zone_unlock_item2b_layout) && visible(R.id.zone_unlock_item3_layout));
    }

    private int icon() {
        // Robolectric's shadow records the resource id a drawable was created from, so the test
        // tells the incentive icon from the Facebook one without comparing pixels.
        return shadowOf(((ImageView) view(R.id.zone_unlock_item2b_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void buttonsPostTheirUnlockTypeAndClose() {
        // Five buttons but only four expected events: the close button posts nothing, and item2
        // and connect both post Friends.
        int[] ids = {R.id.zone_unlock_item1_button, R.id.zone_unlock_item2_button,
                R.id.zone_unlock_connect_button, R.id.zone_unlock_buy_button, R.id.zone_unlock_close_btn};
        for (int id : ids) {
            // A fresh popup for each click, since every click is expected to close the one shown
            // before it.
            show();
            view(id).performClick();
            // Idles so the dismissal runs before isAdded is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(popup.isAdded());
        }
        assertEquals("[2 Skill, 2 Friends, 2 Friends, 2 Bucks]", posted.toString());
    }

    @Test
    public void signInChangesRefreshTextsOrPostFriends() {
        show();
        AlravanJNI.zoneTicketsReceived = 3;
        // NO_CHANGE and NOT_FB_SIGN_IN are expected only to refresh the counters (3 tickets give
        // "3/3", 7 stars give "7/9") and to post nothing. The texts are read without idling, so
        // the refresh happens during post.
        EventBus.getDefault().post(new ConnectedSnidChangeEvent(HandleIdentitiesChangeType.NO_CHANGE.ordinal()));
        assertEquals("3/3", text(R.id.zone_unlock_item2_fraction_text));
        ToonInGameJNI.zoneStarsEarned.put(2, 7);
        EventBus.getDefault().post(new ConnectedSnidChangeEvent(HandleIdentitiesChangeType.NOT_FB_SIGN_IN.ordinal()));
        assertEquals("7/9", text(R.id.zone_unlock_item1_fraction_text));
        assertTrue(posted.isEmpty() && popup.isAdded());

        // FB_SIGN_IN instead posts Friends for zone 2 and closes the popup; the close only shows
        // after the idle below.
        EventBus.getDefault().post(new ConnectedSnidChangeEvent(HandleIdentitiesChangeType.FB_SIGN_IN.ordinal()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[2 Friends]", posted.toString());
        assertFalse(popup.isAdded());
    }
}
