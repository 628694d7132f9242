/*
 * Shows the popup offered for a locked zone and turns each choice into a ShowZoneUnlockTypeEvent
 * on the EventBus. newInstance stores the zone id, and onCreateView inflates the layout and runs
 * bindViews, setupButtons and updateTexts in that order, since the later two use the views
 * bindViews looks up. Every option button goes through postUnlockEvent, which posts the event and
 * dismisses the popup. The fragment is registered on the EventBus from onCreate to onDestroy, so a
 * sign-in change can refresh the texts or jump straight to the friends flow.
 */
package biz.obralin.toonrunner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import biz.obralin.toonrunner.Game.AlravanLocalization;

import com.gallavex.rabbit.runner.looneytunedash.R;
import com.meldelix.core.util.Log;
import com.meldelix.alravan.AlravanJNI;
import com.meldelix.alravan.AlravanTrackConstants;
import com.meldelix.alravan.events.ConnectedSnidChangeEvent;
import com.meldelix.alravan.events.ShowZoneUnlockTypeEvent;
import com.meldelix.alravan.managers.AlravanConfigManager;
import com.meldelix.alravan.map.AlravanEpisodeActivity.HandleIdentitiesChangeType;

import de.greenrobot.event.EventBus;

// Represents the messaging popup when you attempt to unlock a locked zone.
public class ZoneUnlockPopup extends Popup {

	// Type of unlock event posted so that the map can respond to it.
	public enum ZoneUnlockType {
		Skill,
		Friends,
		Bucks,
		Congrats
	};

	private Button connectButton;

	// Zone this popup is about.
	int zoneId = 0;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param zoneId the Zone that to unlock.
	 * @return A new instance of this fragment.
	 */
	public static ZoneUnlockPopup newInstance(int zoneId) {
		ZoneUnlockPopup fragment = new ZoneUnlockPopup();
		
		// The zone id is kept only in this field, which postUnlockEvent and updateTexts read.
		fragment.zoneId = zoneId;
		
		return fragment;
	}
	
	public ZoneUnlockPopup() {
		// Required empty public constructor
	}
	
	// Posts event for a type of unlock, so that the map can subscribe and respond appropriately.
	private void postUnlockEvent(ZoneUnlockType unlockType) {
		ShowZoneUnlockTypeEvent event = new ShowZoneUnlockTypeEvent(zoneId, unlockType);
		// Congrats events carry the next zone's id: for zoneId 3 the posted event holds 4.
		if (unlockType == ZoneUnlockType.Congrats) {
			++event.zoneId;
		}
		EventBus.getDefault().post(event);
		
		// Dismiss the popup as we switch to the new type.
		dismissPopup();
	}
	
	private TextView item1Fraction;
	private TextView item2Fraction;
	private TextView item2Text;
	private Button buyButton;
	private TextView item3Text;
	
	/**
	 * Must run before setupButtons and updateTexts, which use these fields, such as connectButton
	 * for its listener and its text.
	 */
	private void bindViews() {
		item1Fraction = (TextView) popupView.findViewById(R.id.zone_unlock_item1_fraction_text);
		item2Fraction = (TextView) popupView.findViewById(R.id.zone_unlock_item2_fraction_text);
		connectButton = (Button) popupView.findViewById(R.id.zone_unlock_connect_button);
		buyButton = (Button) popupView.findViewById(R.id.zone_unlock_buy_button);
		item3Text = (TextView) popupView.findViewById(R.id.zone_unlock_item3_text);
		item2Text = (TextView) popupView.findViewById(R.id.zone_unlock_item2_text);
	}
	
	private void setupButtons() {
		// Close button.
		ImageView closeButton = (ImageView) popupView.findViewById(R.id.zone_unlock_close_btn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopup();
			}
		});
		UIUtils.applyButtonStyle(closeButton);

		View item1Layout = popupView.findViewById(R.id.zone_unlock_item1_layout);
		Button item1Button = (Button) popupView.findViewById(R.id.zone_unlock_item1_button);
		item1Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postUnlockEvent(ZoneUnlockType.Skill);
			}
		});
			
		View item2Layout = popupView.findViewById(R.id.zone_unlock_item2_layout);
		Button item2Button = (Button) popupView.findViewById(R.id.zone_unlock_item2_button);
		item2Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postUnlockEvent(ZoneUnlockType.Friends);
			}
		});

		// The alternate friends row, which takes the place of item2 when the player has no
		// Facebook connection.
		View item2bLayout = popupView.findViewById(R.id.zone_unlock_item2b_layout);

		// Both the item2 button and this connect button post the same Friends event.
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postUnlockEvent(ZoneUnlockType.Friends);
			}
		});


		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postUnlockEvent(ZoneUnlockType.Bucks);
			}
		});
			
		// One of the two friends rows is shown only when getCoppaState is true: item2 when
		// Facebook is connected, otherwise item2b with either the incentive icon and earn text or
		// the plain Facebook icon. When getCoppaState is false, both rows are hidden.
		if (AlravanJNI.getCoppaState()) {
			if (AlravanJNI.isFacebookConnected()) {
				item2Layout.setVisibility(View.VISIBLE);
				item2bLayout.setVisibility(View.GONE);

			} else {
				item2Layout.setVisibility(View.GONE);
				item2bLayout.setVisibility(View.VISIBLE);

				ImageView item2bIcon = (ImageView) popupView.findViewById(R.id.zone_unlock_item2b_icon);
				ImageView incentiveIcon = (ImageView) popupView.findViewById(R.id.options_item_incentive_icon);
				TextView incentiveText = (TextView) popupView.findViewById(R.id.zone_unlock_incentive_text);
				if (AlravanJNI.isFacebookIncentiveAvailable()) {
					item2bIcon.setImageResource(R.drawable.icon_incentive_small);
					incentiveIcon.setVisibility(View.VISIBLE);
					incentiveText.setVisibility(View.VISIBLE);
					incentiveText.setText(AlravanLocalization.Translate("earn_count", "count", AlravanConfigManager.getInviteIncentivizeAmount()));
				} else {
					item2bIcon.setImageResource(R.drawable.icon_facebook);
					incentiveIcon.setVisibility(View.GONE);
					incentiveText.setVisibility(View.GONE);
				}
			}
		} else {
			item2Layout.setVisibility(View.GONE);
			item2bLayout.setVisibility(View.GONE);
		}

		// The stars row appears only while zone mastery is available; updateTexts fills its
		// fraction under the same check.
		if (!ToonInGameJNI.isZoneMasteryAvailable()) {
			item1Layout.setVisibility(View.GONE);
		} else {
			item1Layout.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateTexts() {
		if (ToonInGameJNI.isZoneMasteryAvailable()) {
			int starsEarned = ToonInGameJNI.getStarsEarnedTowardsZoneUnlock(zoneId);
			int starsRequired = ToonInGameJNI.getStarsRequiredToUnlockNextZone(zoneId);
			// Shown as earned over required; for example, 7 of 12 stars gives "7/12".
			item1Fraction.setText(String.format("%d/%d", starsEarned, starsRequired));
		}
		
		if (AlravanJNI.isFacebookConnected()) {
			int currentTickets = AlravanJNI.getNumZoneTicketsReceived();
			int ticketsNeeded = AlravanConfigManager.getZoneTicketsNeededToUnlock();
			item2Fraction.setText(String.format("%d/%d", currentTickets, ticketsNeeded));
			item2Text.setText(AlravanLocalization.Translate("get_tix_friends"));
		}
		
		connectButton.setText(AlravanLocalization.Translate("ask"));
		
		// A cost of -1 hides the whole buy container and swaps in the go-online text instead of a
		// price.
		long buckCost = EconomyHelper.getNumBucksToBuyItem("lt.zones.unlock_with_bucks");
		if (buckCost == -1) {
			// Hide the Buy button and show a text instead.
			FrameLayout buyButtonContainer = (FrameLayout)popupView.findViewById(R.id.zone_unlock_buy_button_container);
			buyButtonContainer.setVisibility(View.GONE);
			item3Text.setText(AlravanLocalization.Translate("go_online_buy_zone"));
		} else {
			buyButton.setText(String.valueOf(buckCost));
			buyButton.setClickable(true);
			item3Text.setText(AlravanLocalization.Translate("unlock_next_episode"));
		}
		
		// Hide all options except level completion when in the unlock-episodes-on-install experiment
		// and the zone's last level isn't reached yet, and setup the item 1 string appropriately.
		int lastAccessibleLevelIdInZone = ToonInGameJNI.getLastAccessibleLevel();
		int lastLevelIdInZone = ToonInGameJNI.getLastLevelIdInZone(ToonInGameJNI.getActiveZoneId());
		// Runs last, so it overrides the visibility setupButtons chose. The check compares the
		// last accessible level with the last level of the active zone from getActiveZoneId, not
		// of zoneId.
		if (AlravanJNI.isUserInUnlockEpisodesOnInstallExperiment() && lastAccessibleLevelIdInZone != lastLevelIdInZone) {
			popupView.findViewById(R.id.zone_unlock_item2_layout).setVisibility(View.GONE);
			popupView.findViewById(R.id.zone_unlock_item2b_layout).setVisibility(View.GONE);
			popupView.findViewById(R.id.zone_unlock_item3_layout).setVisibility(View.GONE);
			
			TextView item1Text = (TextView) popupView.findViewById(R.id.zone_unlock_item1_text);
			item1Text.setText(AlravanLocalization.Translate("beat_levels_to_unlock_zone"));
}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registration here pairs with unregistration in onDestroy; by EventBus's naming
		// convention, onEventMainThread is delivered on the main thread.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		popupView = inflater.inflate(R.layout.zone_unlock, container);
		
		// Everything after this check depends on popupView, so nothing is bound, filled or tracked
		// when inflation returns null.
		if (popupView != null) {
			bindViews();
			setupButtons();
			updateTexts();
			// Tracks only for ids from 1 up to the total zone count, and passes zoneId plus one.
			if (zoneId > 0 && zoneId <= ToonInGameJNI.getTotalZoneCount()) {
				// Track the request screen load
				AlravanTrackConstants.ztCount(61, zoneId + 1);
			}
			
			scaleFactor = 0.8f;
			shouldAnimate = true;
		}
		
		return popupView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		EventBus.getDefault().unregister(this);
	}

	// Facebook related listeners

	// Subscribe to the sign-in change callback.
	public void onEventMainThread(ConnectedSnidChangeEvent eventData) {
		Log.v("fragment_zone_unlock", "Received FacebookConnectionChangeEvent!");
		
		// Events may arrive while the fragment is not attached; it then returns without touching
		// any views.
		if (!isAdded()) {
			return;
		}
		
		int changeType = eventData.getSignInChangeType();
		// No change, or a sign-in that is not Facebook, just refreshes the fractions and texts in
		// place. Any other change counts as the friends choice and posts Friends, which also
		// dismisses the popup.
		if (changeType == HandleIdentitiesChangeType.NO_CHANGE.ordinal() ||
		    	changeType == HandleIdentitiesChangeType.NOT_FB_SIGN_IN.ordinal()) {
	    		updateTexts();
	    	} else {
	    		postUnlockEvent(ZoneUnlockType.Friends);
	    	}
	}
}
