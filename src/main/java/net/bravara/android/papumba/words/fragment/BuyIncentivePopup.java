/*
 * Shows a promotional popup whose content comes from a JSON config served by NotificationService,
 * or from its local copy when none is loaded. onAttach reads which popup uid to show, and setView
 * finds that entry in the "popupsToShow" array. setView then fills either the paid-upgrade layout
 * or the free-app layout, hiding the views the other layout uses. Both layouts first show bundled
 * placeholder art in the top and bottom image views. Two background AsyncTasks then download the
 * real images and swap them in on the UI thread; onDetach cancels those tasks.
 */
package net.bravara.android.papumba.words.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.InputStream;
import java.net.URL;

import net.bravara.android.papumba.words.PapumbaFirstWordsApp;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.services.NotificationService;
import net.bravara.android.papumba.words.util.BitmapUtil;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.util.PurchasesManager;
import net.bravara.android.papumba.words.view.BorderedTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popup fragment selected by the uid passed under POPUP_ID; the buy button leads to the adult
 * gate, and the download button leads to the developer's store page.
 */
public class BuyIncentivePopup extends PopupFragment {

	/**
	 * Argument key whose value is the uid matched against each entry's "uid" in the config, and
	 * the suffix of the analytics screen name in onStart.
	 */
	public static final String POPUP_ID = "IncentivePopupId";

	private static final String TAG = "IncentivePopup";

	private String activePopup;
	/**
	 * True when the app was launched from a notification; it changes the level order string used
	 * for the price and the purchase flow.
	 */
	boolean openedByNotif;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Requires an arguments bundle containing POPUP_ID; activePopup drives both the config
		// lookup in setView and the screen name in onStart.
		this.activePopup = this.getArguments().getString(POPUP_ID);
		// Reads the flag from the "NotificationPreferences" file and defaults to false when it was
		// never written.
		this.openedByNotif = getActivity().getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).getBoolean("opened_by_notification", false);
	}
	
	@Override
	protected void setView(LayoutInflater inflater, FrameLayout layout) {
		View v = inflater.inflate(R.layout.buy_incentive_popup, layout, false);
		layout.addView(v);

        // Defaults mean that if no entry's uid matches, the first entry is shown as a normal
        // incentive; if several match, the last one wins.
        int indexOfPopupToShow = 0;
        int typeOfPopupToShow = 0;

        // The remote config is preferred, and the local copy is used only when getJson returns
        // null.
        String json = NotificationService.getInstance().getJson();

        if(json == null)
            json = NotificationService.getInstance().getJSONLocal();

        // A parse failure here is only printed, so the defaults above stay in effect and the
        // switch below re-parses the same string.
        try {
            JSONObject jObject = new JSONObject(json);
            JSONArray popupsToShow = jObject.getJSONArray("popupsToShow");

            //getting the popup the user have clicked
            for(int x = 0; x < popupsToShow.length(); x++){
                JSONObject currentPopupToShow = popupsToShow.getJSONObject(x);
                String uid = currentPopupToShow.getString("uid");
                if(uid.equals(activePopup)){
                    indexOfPopupToShow = x;
                    // The type flag is read as an int: 0 selects the paid-upgrade layout and 1 the
                    // free-app layout. Any other value matches no case, so only the header hiding
                    // and buy listener below apply.
                    typeOfPopupToShow = currentPopupToShow.getInt("isOtherAppIncentive");
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // top and bot are fields rather than locals because setBitmapImage later writes the
        // downloaded images into them from the loader tasks.
        top      = (ImageView) v.findViewById(R.id.background_buy_incentive_top);
		RelativeLayout mid = (RelativeLayout) v.findViewById(R.id.background_buy_incentive_mid);
		bot      = (ImageView) v.findViewById(R.id.background_buy_incentive_bot);

		ImageView tiger = (ImageView) v.findViewById(R.id.buy_incentive_tiger);

		BorderedTextView title = (BorderedTextView) v.findViewById(R.id.title);
		BorderedTextView buy   = (BorderedTextView) v.findViewById(R.id.buy);
		BorderedTextView price = (BorderedTextView) v.findViewById(R.id.price);
		BorderedTextView buyFw   = (BorderedTextView) v.findViewById(R.id.buy_fw);
		BorderedTextView priceFw = (BorderedTextView) v.findViewById(R.id.price_fw);
		BorderedTextView priceLe = (BorderedTextView) v.findViewById(R.id.price_le);

		BorderedTextView upgradeNow = (BorderedTextView) v.findViewById(R.id.upgrade_now);
		BorderedTextView upgradeInfo = (BorderedTextView) v.findViewById(R.id.upgrade_info);
		BorderedTextView globeText = (BorderedTextView) v.findViewById(R.id.globe_text);
		ImageView backgroundBehind = (ImageView) v.findViewById(R.id.background_behind_all);

		// Every localized string is read from the config using the current language code as the
		// key. A missing key throws JSONException, which ends the rest of the case's try block.
		final LanguageManager lang = LanguageManager.getInstance(getActivity());

        switch (typeOfPopupToShow)
        {
            case 0: // Normal Incentive Popup
                try {
                    JSONObject jObject = new JSONObject(json);
                    JSONArray popupsToShow = jObject.getJSONArray("popupsToShow");

                    JSONObject popup = popupsToShow.getJSONObject(indexOfPopupToShow);

                    String topImageUrl = popup.getString("topImageUrl");
                    String bottomImageUrl = popup.getString("bottomImageUrl");
                    final String topImageUrlf = topImageUrl;
                    final String bottomImageUrlf = bottomImageUrl;
                    String backgroundColor = popup.getString("backgroundColor");

                    JSONObject message = popup.getJSONObject("message");

                    JSONObject titleJs = message.getJSONObject("title");
                    JSONObject heyLabelJs = message.getJSONObject("heyLabel");
                    JSONObject topLabelJs = message.getJSONObject("topLabel");
                    JSONObject description1Js = message.getJSONObject("description1");
                    JSONObject description2Js = message.getJSONObject("description2");
                    JSONObject description3Js = message.getJSONObject("description3");
                    JSONObject description4Js = message.getJSONObject("description4");
                    JSONObject buyLabelJs = message.getJSONObject("buyLabel");

                    //using the current language
                    title.setText(titleJs.getString(lang.getCurrentLanguage()).toUpperCase());
                    // Hey and top labels are joined with no separator between them, so any spacing
                    // must be inside the config text.
                    globeText.setText(heyLabelJs.getString(lang.getCurrentLanguage()).toUpperCase() + topLabelJs.getString(lang.getCurrentLanguage()).toUpperCase());
                    upgradeNow.setText(description1Js.getString(lang.getCurrentLanguage()).toUpperCase());
                    // Three description lines are stacked into one view, separated by newlines.
                    upgradeInfo.setText(description2Js.getString(lang.getCurrentLanguage()).toUpperCase() + "\n" + description3Js.getString(lang.getCurrentLanguage()).toUpperCase() + "\n" + description4Js.getString(lang.getCurrentLanguage()).toUpperCase());
                    buy.setText(buyLabelJs.getString(lang.getCurrentLanguage()).toUpperCase());

                    // Placeholders are set before the downloads start, so the popup shows bundled
                    // art until each download finishes. If a download fails, the placeholder
                    // stays.
                    getActivity().runOnUiThread(new Runnable(){
                        public void run() {
                            int topRes = R.drawable.incentive_background_top;
                            int botRes = R.drawable.incentive_background_bot;

                            Bitmap bitmapTop = BitmapUtil.createFromResource(getResources(), topRes, R.dimen.incentive_height_top);
                            Bitmap bitmapBottom = BitmapUtil.createFromResource(getResources(), botRes, R.dimen.incentive_height_bot);

                            top.setImageBitmap(bitmapTop);
                            bot.setImageBitmap(bitmapBottom);

                            // Images are decoded to the same dimension used for the placeholder,
                            // keeping the downloaded art the same height.
                            loadImageTop(topImageUrlf, getResources().getDimension(R.dimen.incentive_height_top));
                            loadImageBottom(bottomImageUrlf, getResources().getDimension(R.dimen.incentive_height_bot));


                        }
                    });

                    // The config stores the color without the '#', so it is prefixed here; for
                    // example "FFCC00" becomes "#FFCC00" before parsing.
                    int bkgColor = Color.parseColor('#' + backgroundColor);
                    backgroundBehind.setBackgroundColor(bkgColor);
                    mid.setBackgroundColor(bkgColor);
                    // The free-app views are hidden in the paid layout; only the buy and price
                    // views stay visible.
                    buyFw.setVisibility(View.GONE);
                    priceFw.setVisibility(View.GONE);
                    priceLe.setVisibility(View.GONE);

                    // Pipe-separated level list used as the purchase item key. When opened from a
                    // notification, kitchen is moved from first to last; the buy click below
                    // builds the same string.
                    String levelToGetPrice = "level_kitchen|level_park|level_house|level_city|level_professions";
                    if(openedByNotif)
                        levelToGetPrice = "level_park|level_house|level_city|level_professions|level_kitchen";

                    // The displayed price comes from PurchasesManager for that exact key, so the
                    // string here must match the one the buy flow passes on.
                    price.setText(PurchasesManager.getInstance(getActivity()).getPriceForItem(levelToGetPrice));


                } catch (JSONException e) {
                    e.printStackTrace();
                }


                break;

            case 1: // Free Incentive Popup
                try {
                    JSONObject jObject = new JSONObject(json);
                    JSONArray popupsToShow = jObject.getJSONArray("popupsToShow");

                    JSONObject popup = popupsToShow.getJSONObject(indexOfPopupToShow);

                    String topImageUrl = popup.getString("topImageUrl");
                    String bottomImageUrl = popup.getString("bottomImageUrl");
                    final String topImageUrlf = topImageUrl;
                    final String bottomImageUrlf = bottomImageUrl;
                    String backgroundColor = popup.getString("backgroundColor");

                    JSONObject message = popup.getJSONObject("message");

                    JSONObject titleJs = message.getJSONObject("title");
                    JSONObject freeJs = message.getJSONObject("free");
                    JSONObject downloadJs = message.getJSONObject("download");
                    JSONObject descriptionJs = message.getJSONObject("description");


                    // Both price views get the same "free" text; only one of them stays visible,
                    // depending on the uid check below.
                    title.setText(titleJs.getString(lang.getCurrentLanguage()).toUpperCase());
                    upgradeInfo.setText(descriptionJs.getString(lang.getCurrentLanguage()).toUpperCase());
                    buyFw.setText(downloadJs.getString(lang.getCurrentLanguage()).toUpperCase());
                    priceFw.setText(freeJs.getString(lang.getCurrentLanguage()).toUpperCase());
                    priceLe.setText(freeJs.getString(lang.getCurrentLanguage()).toUpperCase());

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mid.getLayoutParams();
                    RelativeLayout.LayoutParams paramsBuy = (RelativeLayout.LayoutParams)buyFw.getLayoutParams();
                    // Only the uid "learn-english" gets its own artwork and price view; every
                    // other free-app uid uses the fw variants.
                    final boolean isLearnEnglish = popup.getString("uid").equals("learn-english");

                    // Learn-english keeps priceLe and hides priceFw; any other uid keeps priceFw
                    // and hides priceLe.
                    if(isLearnEnglish){
                        priceFw.setVisibility(View.GONE);
                        mid.setLayoutParams(params);
                        buyFw.setLayoutParams(paramsBuy);
                    }
                    else{
                        priceLe.setVisibility(View.GONE);
                        mid.setLayoutParams(params);
                    }

                    getActivity().runOnUiThread(new Runnable(){
                        public void run() {
                            int topRes = R.drawable.incentive_fw_top;
                            int botRes = R.drawable.incentive_fw_bot;

                            if(isLearnEnglish){
                                topRes = R.drawable.incentive_le_top;
                                botRes = R.drawable.incentive_le_bot;
                            }

                            // Free-app art uses its own _fw height dimensions for both the
                            // placeholders and the downloaded images.
                            Bitmap bitmapTop = BitmapUtil.createFromResource(getResources(), topRes, R.dimen.incentive_height_top_fw);
                            Bitmap bitmapBottom = BitmapUtil.createFromResource(getResources(), botRes, R.dimen.incentive_height_bot_fw);

                            top.setImageBitmap(bitmapTop);
                            bot.setImageBitmap(bitmapBottom);

                            loadImageTop(topImageUrlf, getResources().getDimension(R.dimen.incentive_height_top_fw));
                            loadImageBottom(bottomImageUrlf, getResources().getDimension(R.dimen.incentive_height_bot_fw));


                        }
                    });

                    int bkgColor = Color.parseColor('#' + backgroundColor);
                    backgroundBehind.setBackgroundColor(bkgColor);
                    mid.setBackgroundColor(bkgColor);

                    // The download button opens the developer's more games page
                    buyFw.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String uri = getActivity().getResources().getString(R.string.developer_more_games_page);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            getActivity().startActivity(intent);
                            // This popup is popped after the view intent starts, so it does not
                            // remain open when the user returns.
                            getActivity().getSupportFragmentManager().popBackStack();
                            Tracker tracker = ((PapumbaFirstWordsApp) getActivity().getApplication()).getTracker();
                            // Google Analytics
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Popup-Incentivo")
                                    .setAction("More-Games")
                                    .setValue(0)
                                    .build());
                        }
                    });

                    //Set the invisibility for all elements on the FreeIncentive
                    tiger.setVisibility(View.GONE);
                    // The paid-layout widgets are hidden, including the buy button, so the buy
                    // listener attached after the switch cannot be reached in this layout.
                    buy.setVisibility(View.GONE);
                    price.setVisibility(View.GONE);
                    upgradeNow.setVisibility(View.GONE);
                    globeText.setVisibility(View.GONE);
                    // The description gets a dedicated text size, because it is the main text of
                    // the free layout.
                    upgradeInfo.setSize(getResources().getDimensionPixelSize(R.dimen.incentive_info));


                } catch (JSONException e) {
                    e.printStackTrace();
                }


                break;

		}

		// No header in this popup
		animalHeader.setVisibility(View.GONE);

		// The listener is attached for every popup type, but it only does something while the user
		// has not purchased; after a purchase a tap is ignored.
		buy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!PurchasesManager.getInstance(getActivity()).userHasPurchased()) {
					Tracker tracker = ((PapumbaFirstWordsApp) getActivity().getApplication()).getTracker();
					// Google Analytics
					tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Popup-Incentivo")
					.setAction("Comprar")
					.setValue(0)
					.build());
										
					AdultGatePopupFragment popup = new AdultGatePopupFragment();
					Bundle bundle = new Bundle();
					String levelToGetPrice = "level_kitchen|level_park|level_house|level_city|level_professions";
					if(openedByNotif)
						levelToGetPrice = "level_park|level_house|level_city|level_professions|level_kitchen";
					// Passes the level list under "levelToShow", the same key DownloadingProgress
					// reads as SHOW_LEVEL.
					bundle.putString("levelToShow", levelToGetPrice);

                    popup.setArguments(bundle);
					// This popup is popped before the adult gate is added, so the two popups never
					// stack. commitAllowingStateLoss lets the commit go through even after the
					// activity state was saved.
					getActivity().getSupportFragmentManager().popBackStack();
					getActivity().getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.layout_main_menu_base, popup)
					.show(popup)
					.addToBackStack(null)
					.commitAllowingStateLoss();
				}
			}
		});
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Get tracker.
		Tracker tracker = ((PapumbaFirstWordsApp) getActivity().getApplication()).getTracker();
		// The generic "more-levels" uid gets a fixed screen name; any other uid is appended, for
		// example "learn-english" gives "Popup-Incentivo-learn-english".
		if(activePopup.equals("more-levels"))
            tracker.setScreenName("Popup-Incentivo-Compra");
        else
            tracker.setScreenName("Popup-Incentivo-" + activePopup);
		// Send a screen view.
		tracker.send(new HitBuilders.AppViewBuilder().build());
		
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The null checks cover a detach before setView started any loader; cancel(true) also
		// requests interruption of a running download.
		if(topImageLoader != null)
			topImageLoader.cancel(true);
		if(botImageLoader != null)
			botImageLoader.cancel(true);
	}

    ImageView top,bot;

    /**
     * Called from the loader threads, so the view update is posted to the UI thread.
     */
    public void setBitmapImage(final Bitmap bitmap, final boolean isTopImage){

        getActivity().runOnUiThread(new Runnable(){
            public void run() {
                if(isTopImage)
                    top.setImageBitmap(bitmap);
                else
                    bot.setImageBitmap(bitmap);
            }
        });

    }

    public void setDrawableImage(final Drawable drawable, final boolean isTopImage){

        getActivity().runOnUiThread(new Runnable(){
            public void run() {
                if(isTopImage)
                    top.setImageDrawable(drawable);
                else
                    bot.setImageDrawable(drawable);
            }
        });

    }

    /**
     * Kept as fields only so onDetach can cancel them; each call to loadImageTop or
     * loadImageBottom overwrites the previous reference.
     */
    AsyncTask topImageLoader, botImageLoader;
    /**
     * The url is relative: the base download URL from PurchasesManager is prepended, for example
     * base + "img/top.png". The stream is decoded at the given height and then handed to
     * setBitmapImage as the top image.
     */
    public void loadImageTop(final String url, final float height){

        topImageLoader = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... urls) {

                try{
                    //Download the image.
                    String completeUrl = PurchasesManager.getInstance(getActivity()).getBaseDownloadURL() +  url;
                    URL imageUrl = new URL(completeUrl);
                    InputStream is = (InputStream) imageUrl.getContent();


                    Bitmap newImage = BitmapUtil.createFromStream(new BitmapUtil.BitmapStream(is),height);

                    setBitmapImage(newImage, true);

                }catch(Exception e){
                    Log.v(TAG, e.toString());
                }


                return null;
            }
        }.execute();


    }

    /**
     * Same flow as loadImageTop, but the decoded image replaces the bottom view.
     */
    public void loadImageBottom(final String url, final float height){

        botImageLoader =  new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... urls) {

                try{
                    //Download the image.
                    String completeUrl = PurchasesManager.getInstance(getActivity()).getBaseDownloadURL() +  url;
                    URL imageUrl =  new URL(completeUrl);
                    InputStream is = (InputStream) imageUrl.getContent();


                    Bitmap newImage = BitmapUtil.createFromStream(new BitmapUtil.BitmapStream(is),height);
                    setBitmapImage(newImage, false);

                }catch(Exception e){
                    Log.v(TAG, e.toString());
                }


                return null;
            }
        }.execute();


    }

}
