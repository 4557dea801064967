/*
 * Shows a store popup that lists the shop's animal level packs; each row offers either to play a
 * level that is already enabled or to buy a locked one. setView inflates the layout and attaches
 * the click listener, onActivityCreated fills the list adapter from PurchasesManager, and onStart
 * reports a screen view. Both the adapter and the click listener ask PurchasesManager whether a
 * level is enabled each time they bind or handle a tap, so nothing about purchase state is cached
 * here. Tapping an enabled level closes the popup and opens that level. Tapping a locked one swaps
 * the popup for an adult gate that carries the level name.
 */
package net.bravara.android.papumba.words.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.papumba.words.PapumbaFirstWordsApp;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.activity.main.MainActivity;
import net.bravara.android.papumba.words.fragment.mainmenu.MenuListFragment;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.util.PurchasesManager;
import net.bravara.android.papumba.words.util.PurchasesManager.AnimalItem;
import net.bravara.android.papumba.words.view.BorderedTextView;
import net.bravara.android.papumba.words.view.CloudyTextView;

public class BuyAnimalShopPopupFragment extends PopupFragment {

	@Override
	protected void setView(LayoutInflater inflater, FrameLayout container) {
		View contentView = inflater.inflate(R.layout.buy_animal_shop_fragment, container, false);
		final ListView shop = (ListView) contentView.findViewById(R.id.buy_animals);
		// The host activity is cast to MainActivity, so this popup can only be shown inside
		// MainActivity; any other host fails with a ClassCastException.
		shop.setOnItemClickListener(new OnAnimalClick((MainActivity) getActivity()));
		container.addView(contentView);
		
		CloudyTextView title = (CloudyTextView) contentView.findViewById(R.id.title);
		title.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.menu_store));
		
		// animalHeader is inherited from PopupFragment and is hidden here because the store shows
		// its own localized title.
		animalHeader.setVisibility(View.GONE);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The list is looked up again from the fragment's root view rather than kept from setView,
		// which needs the view to exist by this point.
		final ListView shop = (ListView) getView().findViewById(R.id.buy_animals);
		
		AnimalItemList list = new AnimalItemList(getActivity());
		
		// Rows appear in the order the shop items are returned; every item is added as its own
		// row.
		for (AnimalItem animal : PurchasesManager.getInstance(getActivity()).getAvailablePurchasesForShop()) {
			list.add(animal);
		}
		
		shop.setAdapter(list);
		list.notifyDataSetChanged();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		//Send screen tracking
		Tracker tracker =((PapumbaFirstWordsApp) getActivity().getApplication()).getTracker();
		// The screen name stays set on the shared tracker, so it also tags hits sent later through
		// the same tracker.
		tracker.setScreenName("Tienda");// just update name
		tracker.send(new HitBuilders.AppViewBuilder()
				.build());
	}
	
	/**
	 * Caches the child views of one row so a recycled row is rebound without repeated findViewById
	 * calls; it is stored as the row's tag.
	 */
	private static class AnimalItemViewHolder {
		private View descriptionContainer;
		private BorderedTextView primaryDescription;
		private TextView secondaryDescription;
		private TextView price;
		private ImageView image;
		private View playNow;
		private View buttonBackground;
		private View buttonDecoration;
		
		private View discount;
		
		private AnimalItemViewHolder(View baseView) {
			descriptionContainer = baseView.findViewById(R.id.description);
			primaryDescription = (BorderedTextView) baseView.findViewById(R.id.description_primary);
			secondaryDescription = (TextView) baseView.findViewById(R.id.description_secondary);
			price = (TextView) baseView.findViewById(R.id.price);
			image = (ImageView) baseView.findViewById(R.id.item_icon);
			playNow = baseView.findViewById(R.id.play_now);
			// buttonBackground holds the buttons_decoration view and buttonDecoration holds
			// buttons_container; the two are always shown or hidden together.
			buttonBackground = baseView.findViewById(R.id.buttons_decoration);
			buttonDecoration = baseView.findViewById(R.id.buttons_container);
			discount = baseView.findViewById(R.id.group_discount);
		}
		
		public void showPlayNow() {
			playNow.setVisibility(View.VISIBLE);
			buttonBackground.setVisibility(View.GONE);
			buttonDecoration.setVisibility(View.GONE);
			discount.setVisibility(View.GONE);
		}
		
		/**
		 * addRule replaces any earlier LEFT_OF on the description, so after this call the
		 * description sits left of buttons_container.
		 */
		public void showPurchaseButton() {
			playNow.setVisibility(View.GONE);
			buttonBackground.setVisibility(View.VISIBLE);
			buttonDecoration.setVisibility(View.VISIBLE);
			discount.setVisibility(View.GONE);
			
			RelativeLayout.LayoutParams descriptionParams = (RelativeLayout.LayoutParams) 
					descriptionContainer.getLayoutParams();
			descriptionParams.addRule(RelativeLayout.LEFT_OF, buttonDecoration.getId());
			descriptionContainer.setLayoutParams(descriptionParams);
		}
		
		/**
		 * Adds the discount badge without hiding the purchase controls, and re-anchors the
		 * description left of it.
		 */
		public void showDiscount() {
			discount.setVisibility(View.VISIBLE);
			
			RelativeLayout.LayoutParams descriptionParams = (RelativeLayout.LayoutParams) 
					descriptionContainer.getLayoutParams();
			descriptionParams.addRule(RelativeLayout.LEFT_OF, discount.getId());
			descriptionContainer.setLayoutParams(descriptionParams);
		}
	}
	
	private static class AnimalItemList extends ArrayAdapter<AnimalItem> {

		private LayoutInflater inflater;
		
		private LanguageManager manager;
		public AnimalItemList(Context context) {
			// Resource 0 is passed because getView inflates its own layout and never uses the
			// default one.
			super(context, 0);
			inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			manager = LanguageManager.getInstance(getContext());
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AnimalItemViewHolder holder;
			
			// Only a view whose tag is this adapter's holder is reused; any other convertView is
			// replaced by a fresh inflation.
			if (convertView != null && convertView.getTag() instanceof AnimalItemViewHolder) {
				holder = (AnimalItemViewHolder) convertView.getTag();
				holder.secondaryDescription.setVisibility(View.VISIBLE);
			} else {
				convertView = inflater.inflate(R.layout.buy_shop_item, parent, false);
				holder = new AnimalItemViewHolder(convertView);
				convertView.setTag(holder);
				
				// The button labels are localized only when a row is first inflated; recycled rows
				// keep the text they were given then.
				TextView playNowButton = (TextView) convertView.findViewById(R.id.play_now);
				playNowButton.setText(manager.getLocalizedResource(R.string.shop_play_now));
				
				TextView buyButton = (TextView) convertView.findViewById(R.id.buy);
				buyButton.setText(manager.getLocalizedResource(R.string.buy_popup_text));
			}
			
			AnimalItem item = getItem(position);
			
			// The enabled state is read on every bind, so a row flips from buy to play once
			// PurchasesManager reports the level as enabled.
			boolean isLevelHabilited = PurchasesManager.getInstance(getContext()).isLevelHabilited(item.levelName);
			
			//First set visibility of the button
			if (isLevelHabilited) {
				holder.showPlayNow();
			} else {
				holder.showPurchaseButton();
			}
			
			//Set it as discount
			if (R.drawable.buy_pack_all_small == item.animalImageSmall) {
				holder.showDiscount();
			}
			
			holder.image.setImageResource(item.animalImageSmall);
			holder.primaryDescription.setText(manager.getLocalizedResource(item.description));
			holder.secondaryDescription.setVisibility(View.GONE);
			holder.price.setText(item.getPrice(getContext()));
			
			
			// This final rule overrides the anchor set by the holder methods. An enabled row ends
			// left of play_now; a locked row ends left of group_discount whether or not the badge
			// is visible.
			RelativeLayout.LayoutParams descriptionParams = (RelativeLayout.LayoutParams) 
					holder.descriptionContainer.getLayoutParams();
			
			if (isLevelHabilited) {
				descriptionParams.addRule(RelativeLayout.LEFT_OF, R.id.play_now);
			} else {
				descriptionParams.addRule(RelativeLayout.LEFT_OF, R.id.group_discount);
			}
			holder.descriptionContainer.setLayoutParams(descriptionParams);
			
			return convertView;
		}
		
	}
	
	private static class OnAnimalClick implements AdapterView.OnItemClickListener {

		private MainActivity activity;
		public OnAnimalClick(MainActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Any adapter other than AnimalItemList is ignored, so taps from another list do
			// nothing.
			if (parent.getAdapter() instanceof AnimalItemList) {
				AnimalItemList list = (AnimalItemList) parent.getAdapter();
				
				AnimalItem item = list.getItem(position);
				final String levelName = item.levelName;
				
				// The check is repeated at tap time rather than taken from the row's current look.
				if (PurchasesManager.getInstance(activity).isLevelHabilited(levelName)) {
					MenuListFragment.MenuItem menuItem = new MenuListFragment.MenuItem();
					// The level is identified by levelName alone, with the numeric level set to
					// -1.
					menuItem.level = -1;
					menuItem.levelName = levelName;
					
					// The store popup is popped off the back stack first, so going back from the
					// level does not return to the store.
					activity.getSupportFragmentManager().popBackStack();
					activity.onMuseumItemSelected(menuItem);
					
					Tracker tracker =((PapumbaFirstWordsApp) activity.getApplication()).getTracker();
					// Build and send an Event.
					tracker.send(new HitBuilders.EventBuilder()
					    .setCategory("Tienda")
					    .setAction("Jugar")
					    .setValue(0)
					    .build());
				} else {
					AdultGatePopupFragment gate = new AdultGatePopupFragment();
					Bundle args = new Bundle();
					// The gate receives the level name under the key levelToShow, for example
					// level_body.
					args.putString("levelToShow", levelName);
					gate.setArguments(args);
					
					android.support.v4.app.FragmentManager manager = activity.getSupportFragmentManager();
					manager.popBackStack();
					// commitAllowingStateLoss lets the gate be added even after the activity saved
					// its state, at the cost of the transaction being lost if that state is
					// restored.
					manager.beginTransaction()
							.add(R.id.layout_main_menu_base, gate)
							.show(gate)
							.addToBackStack(null)
							.commitAllowingStateLoss();
					
					Tracker tracker =((PapumbaFirstWordsApp) activity.getApplication()).getTracker();
					// Build and send an Event.
					String levelString = levelName;
					// The pack with every level is reported under a single name
					if (levelName.equals(
							"level_professions|level_body|level_city|level_food|level_house|level_kitchen|level_colors|level_animals|level_park|level_numbers")) {
						levelString = "Todos";
					}
					tracker.send(new HitBuilders.EventBuilder()
					    .setCategory("Tienda")
					    .setAction("Comprar-" + levelString)
					    .setValue(0)
					    .build());
				}
				
			}
		}
		
	}
}
