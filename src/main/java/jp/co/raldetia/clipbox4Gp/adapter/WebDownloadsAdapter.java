/*
 * Builds each row of a mixed list: section headers at positions 0 and 3, plain menu rows at 1 and
 * 2, rectangle ad rows, a native ad banner at position 5 filled from ADGeneration or Facebook
 * Audience Network data, and download history rows with reload and trash icons. getView inflates a
 * fresh view on every call and never reuses convertView. The touch listeners do no work of their
 * own: they set one of the public boolean flags and call performClick, so code handling the
 * resulting click can read which control started it.
 */
package jp.co.raldetia.clipbox4Gp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.socdm.d.adgeneration.nativead.ADGInformationIconView;

import java.util.ArrayList;
import java.util.List;

import jp.co.raldetia.clipbox4Gp.R;
import jp.co.raldetia.clipbox4Gp.util.DownloadHistoryData;
import jp.co.raldetia.clipbox4Gp.util.DownloadImageAsync;
import jp.co.raldetia.clipbox4Gp.util.MyUtil;

public class WebDownloadsAdapter extends ArrayAdapter<DownloadHistoryData> {
	private LayoutInflater layoutInflater_;
	/**
	 * Shorthands for the layout params used when adding the Audience Network AdChoices wrapper.
	 */
	private final int LMP = LayoutParams.MATCH_PARENT;
	private final int LWC = LayoutParams.WRAP_CONTENT;
	/**
	 * These four flags are only ever set to true in this class, from the touch listeners in
	 * getView; nothing here clears them.
	 */
	public boolean clickDeleteAll;
	public boolean clickTrash;
	public boolean clickNativeTrash;
	public boolean clickReload;

	public WebDownloadsAdapter(Context context, List<DownloadHistoryData> objects) { 
		// Resource id 0 is passed because getView inflates its own layouts and never relies on
		// ArrayAdapter's default view.
		super(context, 0, objects);
		layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public boolean isEnabled (int position) {
		DownloadHistoryData item = getItem(position);

		// Rows carrying a rectangle ad are disabled so they take no item clicks; every other row
		// keeps ArrayAdapter's answer.
		if(item.rectangleAd != null) {
			return false;
		} 
		return super.isEnabled(position);
	}

	
	@Override
	public View getView(int position, View convertView, android.view.ViewGroup parent) {
		DownloadHistoryData item = getItem(position);
		// Default row layout; every branch except the menu rows at positions 1 and 2 replaces it
		// with another inflation.
		View view = layoutInflater_.inflate(R.layout.adapter_web_downloads, parent, false);

		// Both header positions take their title from the item's text; only the header at position
		// 3 also gets the delete-all control.
		if(position == 0 || position == 3) {
			if(position == 3) {
				view = layoutInflater_.inflate(R.layout.section_list_header_allrclear, parent, false);

				final TextView deleteAll = (TextView)view.findViewById(R.id.delete_all_button);
				deleteAll.setText(R.string.DeleteAll);
				// The button is shown yellow and wired up only when clip history exists; otherwise
				// it gets the dimmed colour and no listener.
				if(item.getIsClipHistoryExist()) {
					deleteAll.setTextColor(Color.rgb(253,211,14));
					deleteAll.setOnTouchListener(new OnTouchListener() {
						// onTouch runs for each motion event of the gesture, not only on release,
						// and returns false so the touch still reaches normal click handling.
						public boolean onTouch(View v, MotionEvent event) {
							clickDeleteAll = true;
							deleteAll.setTextColor(Color.rgb(72,101,132));
							v.performClick();
							return false;
						}
					});
				} else {
					deleteAll.setTextColor(Color.rgb(72,101,132));
				}

			} else {
				view = layoutInflater_.inflate(R.layout.section_list_header, parent, false);
			}
			TextView textView = (TextView)view.findViewById(R.id.title_text);
			textView.setText(item.getTextData());

		} else if(item.rectangleAd != null) {  // 広告

			view = layoutInflater_.inflate(R.layout.adapter_rectangle_ad, parent, false);
			// The ad object fills the inflated LinearLayout itself.
			item.rectangleAd.display((LinearLayout) view);
			
		} else if((item.getAdgNativeAd() != null || item.getFanNative() != null) && position == 5) {  // ダウンロードバナー枠に広告

			// ADGenerationのネイティブバナーをセット

			if(item.getAdgNativeAd() != null) {

				// If both an ADGeneration and an Audience Network ad are present, this view is
				// replaced by the second block below, so the Audience Network ad is the one shown.
				view = layoutInflater_.inflate(R.layout.native_banner, parent, false);

				final ImageView icon = (ImageView)view.findViewById(R.id.native_icon);
				// アイコンがニルじゃないか判定
				if ( item.getAdgNativeAd().getIconImage() != null ) {
					// The icon loads asynchronously and only when the ad supplies an icon image;
					// otherwise the ImageView keeps its layout default.
					DownloadImageAsync downloadImageAsync = new DownloadImageAsync(icon);
					downloadImageAsync.execute(item.getAdgNativeAd().getIconImage().getUrl());
				}

				// タイトル文字列
				final TextView title = (TextView)view.findViewById(R.id.native_title);
				title.setText(item.getAdgNativeAd().getTitle().getText());
				// 本文
				final TextView subtitle = (TextView)view.findViewById(R.id.native_subtitle);
				subtitle.setText(item.getAdgNativeAd().getDesc().getValue());
				// PR表記
				final TextView sponsored_View = (TextView)view.findViewById(R.id.native_sponsored);
				// CTAボタン
				final Button native_cta = (Button)view.findViewById(R.id.native_cta);
				// Default label, overwritten below when the ad supplies its own call-to-action
				// text.
				native_cta.setText( R.string.learn_more);

				if ( item.getAdgNativeAd().getCtatext() != null ) {
					native_cta.setText( item.getAdgNativeAd().getCtatext().getValue() );

					float textSize = native_cta.getTextSize();
					String buttonString = item.getAdgNativeAd().getCtatext().getValue();
					// The current size, the label and a 50 by 26 dp box go to MyUtil.textResize;
					// the returned value is applied in pixels, the same unit getTextSize returned.
					float maxWidth = MyUtil.convertDp2Px(50, getContext());
					float maxHeight = MyUtil.convertDp2Px(26, getContext());

					textSize = MyUtil.textResize(textSize, buttonString, maxWidth, maxHeight);
					native_cta.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				}

				// AdChoice品質向上Viewを表示する
				ADGInformationIconView informationIconView = new ADGInformationIconView(getContext(), item.getAdgNativeAd());
				// AdChoice品質向上Viewの表示用Viewを持っているViewGroupに追加する
				LinearLayout adChoiceLayout = (LinearLayout)view.findViewById(R.id.adChoiceMark);
				// The information icon is placed inside the adChoiceMark container of the banner
				// layout.
				adChoiceLayout.addView(informationIconView);

				// クリックイベントをViewとセットする
				item.getAdgNativeAd().setClickEvent(title);
				item.getAdgNativeAd().setClickEvent(subtitle);
				item.getAdgNativeAd().setClickEvent(sponsored_View);
				item.getAdgNativeAd().setClickEvent(native_cta);
				// Icon, title, subtitle, sponsored label and button are all registered as click
				// targets of the ADGeneration ad.
				item.getAdgNativeAd().setClickEvent(icon);

				// ADGNativeBannerにViewとADGNativeAdをセットする
				item.adgNativeBanner.delegateViewManagement(item.adNativeBanner_View, item.getAdgNativeAd());

				// The call-to-action touch raises clickReload, the same flag the history rows'
				// reload icon uses.
				native_cta.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						clickReload = true;
						v.performClick();
						return false;
					}
				});


				// The trash icon swaps to its off image after performClick; because every getView
				// call inflates anew, the change is lost when the row is rebuilt.
				final ImageView trash = (ImageView)view.findViewById(R.id.native_trash);
				trash.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						clickNativeTrash = true;
						v.performClick();
						trash.setImageResource(R.drawable.download_history_trash_off);
						return false;
					}
				});
			}

			// FANNativeをセット
			if(item.getFanNative() != null) {

				// Same banner layout as the ADGeneration block, filled from the Audience Network
				// ad.
				view = layoutInflater_.inflate(R.layout.native_banner, parent, false);

				final ImageView icon = (ImageView)view.findViewById(R.id.native_icon);
				// アイコン
				DownloadImageAsync downloadImageAsync = new DownloadImageAsync(icon);
				downloadImageAsync.execute(item.getFanNative().getAdIcon().getUrl());
				NativeAd.downloadAndDisplayImage(item.getFanNative().getAdIcon(), icon);
				// タイトル文字列
				final TextView title = (TextView)view.findViewById(R.id.native_title);
				title.setText(item.getFanNative().getAdTitle());
				// 本文
				final TextView subtitle = (TextView)view.findViewById(R.id.native_subtitle);
				subtitle.setText(item.getFanNative().getAdSubtitle());
				// PR表記
				final TextView sponsored_View = (TextView)view.findViewById(R.id.native_sponsored);
				// CTAボタン
				final Button native_cta = (Button)view.findViewById(R.id.native_cta);
				native_cta.setText( R.string.learn_more);

				if ( item.getFanNative().getAdCallToAction() != null ) {
					native_cta.setText( item.getFanNative().getAdCallToAction() );

					float textSize = native_cta.getTextSize();
					String buttonString = item.getFanNative().getAdCallToAction();
					float maxWidth = MyUtil.convertDp2Px(50, getContext());
					float maxHeight = MyUtil.convertDp2Px(26, getContext());

					textSize = MyUtil.textResize(textSize, buttonString, maxWidth, maxHeight);
					native_cta.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				}
				// AdChoiceのViewをセット
				LinearLayout adChoiceLayout = new LinearLayout(getContext());
				adChoiceLayout.setGravity(Gravity.RIGHT);
				LinearLayout adChoiceMark = (LinearLayout)view.findViewById(R.id.adChoiceMark);

				LayoutParams layoutParams = new LayoutParams( LMP, LWC );
				adChoiceMark.addView(adChoiceLayout, layoutParams);

				AdChoicesView adChoicesView = new AdChoicesView(getContext(), item.getFanNative(), true);
				adChoiceLayout.addView(adChoicesView);

				//initializing View as clickable view
				List<View> clickableViews = new ArrayList<View>();
				clickableViews.add(icon);
				clickableViews.add(title);
				clickableViews.add(subtitle);
				clickableViews.add(sponsored_View);
				clickableViews.add(native_cta);
				// Interaction is registered against the item's adNativeBanner_View together with
				// the views of this freshly inflated row.
				item.getFanNative().registerViewForInteraction(item.adNativeBanner_View,clickableViews);

				native_cta.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						clickReload = true;
						v.performClick();
						return false;
					}
				});


				final ImageView trash = (ImageView)view.findViewById(R.id.native_trash);
				trash.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						clickNativeTrash = true;
						v.performClick();
						trash.setImageResource(R.drawable.download_history_trash_off);
						return false;
					}
				});
			}

		} else {

			// Positions 1 and 2 use the default icon-and-text row; position 4 and above, including
			// 5 when it holds no ad, are download history rows.
			if(position < 4) {

				final ImageView icon = (ImageView)view.findViewById(R.id.web_downloads_list_icon);
				icon.setImageBitmap(item.getImageData());
				final TextView textList = (TextView)view.findViewById(R.id.web_downloads_list_text);
				textList.setText(item.getTextData());

			}  else {

				// History rows show the stored title, URL and size strings.
				view = layoutInflater_.inflate(R.layout.download_history_list, parent, false);

				TextView title = (TextView)view.findViewById(R.id.title);
				title.setText(item.getDownloadHistoryTitleData());
				TextView url = (TextView)view.findViewById(R.id.url);
				url.setText(item.getDownloadHistoryUrlData());
				TextView size = (TextView)view.findViewById(R.id.size);
				size.setText(item.getDownloadHistorySizeData());

				final ImageView reload = (ImageView)view.findViewById(R.id.reload);
				// Reload and trash touches each raise their own flag and switch the icon to its
				// off image.
				reload.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						clickReload = true;
						v.performClick();
						reload.setImageResource(R.drawable.download_history_reload_off);
						return false;
					}
				});
				final ImageView trash = (ImageView)view.findViewById(R.id.trash);
				trash.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						clickTrash = true;
						v.performClick();
						trash.setImageResource(R.drawable.download_history_trash_off);
						return false;
					}
				});
			}
		}
		return view;
	}
}
