/*
 * Fills one rectangle ad slot from up to three sources, ranked Five W320H180 first, then a
 * Facebook NativeAd, then an ADGNativeAd. The constructor starts loading: Five only when
 * MyUtil.isWifiNetwork returns true, and ADG always. ADG delivers both native kinds through
 * onReceiveAd(Object), and they are kept in fields. display binds the slot to views found in a
 * caller's layout, and every load, error or receive callback calls _display again. _display clears
 * the container and draws whichever source ranks highest at that moment. Until display has bound
 * parentLayout, the callbacks change only the stored ads and draw nothing.
 */
package jp.co.raldetia.clipbox4Gp.util;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.five_corp.ad.FiveAd;
import com.five_corp.ad.FiveAdConfig;
import com.five_corp.ad.FiveAdFormat;
import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdListener;
import com.five_corp.ad.FiveAdState;
import com.five_corp.ad.FiveAdW320H180;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;
import com.socdm.d.adgeneration.nativead.ADGInformationIconView;
import com.socdm.d.adgeneration.nativead.ADGNativeAd;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import jp.co.raldetia.clipbox4Gp.R;

public class RectangleAd {
    final static String TAG = "RectangleAd";

    /**
     * Container and text views from the layout passed to display; _display and setRectangleDetail
     * write into them, so they must be bound before anything is drawn.
     */
    private LinearLayout parentLayout;
    private Button rectangleButton;
    private TextView rectangleText;
    private TextView sponsored;
    private TextView rectangleTitle;

    private final int LMP = ViewGroup.LayoutParams.MATCH_PARENT;
    private final int LWC = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Stays null unless the constructor ran initializeFiveAd, which makes hasFiveAd false for the
     * object's whole life.
     */
    private FiveAdW320H180 w320h180;
    /**
     * Set only by onReceiveAd; a later ad of the same type replaces the earlier one.
     */
    private NativeAd fanNativeAd;
    private ADGNativeAd adgNativeAd;
    private Context context;
    private ADG adg;
    private AdView adView;

    public RectangleAd(Context context) {
        this.context = context;

        // Without this branch w320h180 is never created, so the slot can only show a native ad.
        if(MyUtil.isWifiNetwork(context)) {
            this.initializeFiveAd(this.context);
        }

        this.initializeADGAd(this.context);
    }

    public void display(LinearLayout view) {
        // Detaching everything from the old container matters because a View can have only one
        // parent: w320h180 still sitting in the previous layout would make addView on the new one
        // throw IllegalStateException.
        if(this.parentLayout != null) {
            this.parentLayout.removeAllViews();
            this.parentLayout = null;
        }
        if(this.rectangleText != null) {
            this.rectangleText = null;
        }
        if(this.sponsored != null) {
            this.sponsored = null;
        }
        if(this.rectangleButton != null) {
            this.rectangleButton = null;
        }
        if(this.rectangleTitle != null) {
            this.rectangleTitle = null;
        }

        this.parentLayout = (LinearLayout) view.findViewById(R.id.ad_rectangle);

        this.rectangleText = (TextView) view.findViewById(R.id.rectangle_text);
        // The new size is relative to the current one, for example 42 px becomes 39 px, so every
        // display call on the same layout shrinks it by another 3 px.
        this.rectangleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, rectangleText.getTextSize() - 3);

        this.sponsored = (TextView) view.findViewById(R.id.rectangle_sponsored);

        this.rectangleButton = (Button) view.findViewById(R.id.rectangle_button);

        this.rectangleTitle = (TextView) view.findViewById(R.id.rectangle_title);
        this.rectangleTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, rectangleTitle.getTextSize() - 1);

        // Draws whatever has loaded so far; sources that arrive later redraw through their
        // callbacks.
        this._display();
    }

    /**
     * Once adg is null, onReceiveAd no longer stores incoming ads, and the ADG ad that needs it is
     * dropped, so a later callback renders without it.
     */
    public void destroy() {
        if(this.adView != null) {
            this.adView.destroy();
            this.adView = null;
        }

        if(this.adg != null) {
            this.adg.stop();
            this.adg = null;
            this.adgNativeAd = null;
        }
    }

    private void initializeFiveAd(Context context) {
        FiveAdConfig config = new FiveAdConfig("YOUR_FIVE_APP_ID");
        config.formats = EnumSet.of(FiveAdFormat.W320_H180);
        config.isTest = false;
        FiveAd.initialize(context, config);
        FiveAd.getSingleton().enableLoading(true);

        // The 320 dp width is converted to pixels, e.g. 840 px at density 2.625.
        this.w320h180 = new FiveAdW320H180(context, "YOUR_FIVE_SLOT_ID", this.convertDpToPixel(context, 320));
        this.w320h180.setListener(new FiveAdListener() {
            @Override
            public void onFiveAdLoad(FiveAdInterface ad) {
                // A successful load redraws so the Five view can take the slot from any native ad
                // shown in the meantime.
                RectangleAd.this._display();
            }

            @Override
            public void onFiveAdError(FiveAdInterface ad, FiveAdListener.ErrorCode errorCode) {
               // An error also redraws, so the ranking is checked again against the Five state as
               // it now stands.
               RectangleAd.this._display();
            }

            @Override
            public void onFiveAdClick(FiveAdInterface ad) {
            }

            @Override
            public void onFiveAdStart(FiveAdInterface ad) {
            }

            @Override
            public void onFiveAdPause(FiveAdInterface ad) {
            }

            @Override
            public void onFiveAdClose(FiveAdInterface ad) {
            }

            @Override
            public void onFiveAdResume(FiveAdInterface ad) {
            }

            @Override
            public void onFiveAdViewThrough(FiveAdInterface ad) {
            }

            @Override
            public void onFiveAdReplay(FiveAdInterface ad) {
            }
        });

        this.w320h180.loadAd();
    }

    private void initializeADGAd(Context context) {
        this.adg = new ADG(context);
        this.adg.setLocationId("YOUR_ADG_LOCATION_ID");
        this.adg.setAdFrameSize(ADG.AdFrameSize.RECT);
        // onReceiveAd(Object) below expects ad objects of either native type, which this class
        // lays out itself.
        this.adg.setUsePartsResponse(true);
        // displayADGNativeAdView adds its own ADGInformationIconView over the image.
        this.adg.setInformationIconViewDefault(false);
        this.adg.setAdListener(new ADGListener() {
            @Override
            public void onReceiveAd(Object nativeAd) {
                if (RectangleAd.this.adg != null) {
                    // One ADG response can hold either native type, and each is stored in its own
                    // field; an object of neither type is ignored.
                    if(nativeAd instanceof NativeAd) {
                        RectangleAd.this.fanNativeAd = (NativeAd) nativeAd;
                    }
                    if(nativeAd instanceof ADGNativeAd) {
                        RectangleAd.this.adgNativeAd = (ADGNativeAd) nativeAd;
                    }
                }
                // Runs even when nothing was stored, so it can redraw with whatever was already
                // held.
                RectangleAd.this._display();
            }

            @Override
            public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
                // EXCEED_LIMIT and NEED_CONNECTION trigger no restart; every other code calls
                // start again, but only while adg is still set.
                switch (errorCode) {
                    case EXCEED_LIMIT:
                    case  NEED_CONNECTION:
                        break;
                    default:
                        // Publisherの要件によりstopしたい場合は調整してください
                        if (RectangleAd.this.adg != null) {
                            RectangleAd.this.adg.start();
                        }
                        break;
                }
            }

            @Override
            public void onReceiveAd() {
            }
        });

       this.adg.setReloadWithVisibilityChanged(false);
       this.adg.setFillerRetry(false);
       this.adg.start();
    }

    private boolean hasFiveAd() {
        // LOADING counts as present, so while Five is still loading it holds the slot and native
        // ads wait. Example: Five is LOADING and an ADGNativeAd arrives, so the Five view is
        // shown; after a Five error, the next callback shows the ADG ad.
        return (this.w320h180 != null && (w320h180.getState() == FiveAdState.LOADED || w320h180.getState() == FiveAdState.LOADING || w320h180.getState() == FiveAdState.SHOWING));
    }

    private boolean hasFanAd() {
       return (fanNativeAd != null && fanNativeAd.isAdLoaded());
    }

    private boolean hasADGAd() {
       // Holding the object is enough; no loaded check is made as it is for the Facebook ad.
       return (adgNativeAd != null);
    }

    private Context getContext() {
        return this.context;
    }

    private void _display() {
        // Callbacks that fire before display has been called do nothing here; display calls this
        // method itself once the slot is bound.
        if(this.parentLayout != null) {
            // Clearing first stops repeated callbacks from stacking several ads in the same
            // container.
            this.parentLayout.removeAllViews();
            if(this.hasFiveAd()) {
                this.parentLayout.addView(w320h180);
            } else if(this.hasFanAd()) {
                this.displayFanNativeAdView(fanNativeAd);
                String title = fanNativeAd.getAdTitle();
                String detail = fanNativeAd.getAdSubtitle();
                this.setRectangleDetail(title, detail, fanNativeAd.getAdCallToAction());
                // All four text views and the container itself are registered, so a tap anywhere
                // in the slot counts as an ad click.
                List<View> clickList = new ArrayList<>();
                clickList.add(this.rectangleText);
                clickList.add(this.rectangleButton);
                clickList.add(this.sponsored);
                clickList.add(this.parentLayout);
                clickList.add(rectangleTitle);
                fanNativeAd.registerViewForInteraction(this.parentLayout, clickList);
            } else if(this.hasADGAd()) {
                this.displayADGNativeAdView(adgNativeAd);
                // The container is handed to ADG before click handlers are attached, and the link
                // click covers the whole container.
                this.adg.delegateViewManagement(this.parentLayout, adgNativeAd);
                adgNativeAd.getLink().setClickEvent(this.parentLayout, null);
                // Empty strings stand in for missing parts. A missing CTA therefore gives an empty
                // button, because setRectangleDetail falls back to learn_more only for null.
                String buttonText = "";
                String title = "";
                String detail = "";
                if (adgNativeAd.getCtatext() != null) {
                    buttonText = adgNativeAd.getCtatext().getValue();
                }
                if (adgNativeAd.getTitle() != null) {
                    title = adgNativeAd.getTitle().getText();
                }
                if (adgNativeAd.getDesc() != null) {
                    detail = adgNativeAd.getDesc().getValue();
                }
                setRectangleDetail(title, detail, buttonText);
                adgNativeAd.setClickEvent(rectangleText);
                adgNativeAd.setClickEvent(rectangleButton);
                adgNativeAd.setClickEvent(sponsored);
                adgNativeAd.setClickEvent(rectangleTitle);
            }
        }
    }

    private void displayFanNativeAdView(NativeAd fanNativeAd) {
        // The cover image is fetched asynchronously, so the frame is added at once and fills in
        // when the download finishes.
        FrameLayout nativeAdsFrameLayout = createNativeImageLayout(this.getContext(), fanNativeAd.getAdCoverImage().getUrl());
        LinearLayout adChoiceContainer = new LinearLayout(this.context);
        adChoiceContainer.setGravity(Gravity.RIGHT);
        // Full width and content height place the AdChoices icon at the right edge over the image.
        LinearLayout.LayoutParams adChoiceLayout = new LinearLayout.LayoutParams(LMP, LWC);
        nativeAdsFrameLayout.addView(adChoiceContainer, adChoiceLayout);
        // Built from the field, which is the same object passed as the parameter in the only call.
        AdChoicesView adChoicesView = new AdChoicesView(this.context, this.fanNativeAd, true);
        adChoiceContainer.addView(adChoicesView);
        parentLayout.addView(nativeAdsFrameLayout);
    }

    private void displayADGNativeAdView(ADGNativeAd adgNativeAd) {
        FrameLayout nativeAdsFrameLayout = createNativeImageLayout(this.getContext(), adgNativeAd.getMainImage().getUrl());
        // create i-icon
        ADGInformationIconView infoIcon = new ADGInformationIconView(this.context, adgNativeAd);
        nativeAdsFrameLayout.addView(infoIcon);
        parentLayout.addView(nativeAdsFrameLayout);
    }

    /**
     * Builds a white frame holding an ImageView. adjustViewBounds with FIT_CENTER keeps the
     * image's aspect ratio inside the frame, and the url is executed on a DownloadImageAsync bound
     * to that ImageView.
     */
    private FrameLayout createNativeImageLayout(Context context, String url) {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        frameLayout.setBackgroundColor(Color.WHITE);
        ImageView mainImage = new ImageView(context);
        mainImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        mainImage.setAdjustViewBounds(true);
        mainImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        DownloadImageAsync downloadImageAsync = new DownloadImageAsync(mainImage);
        downloadImageAsync.execute(url);
        frameLayout.addView(mainImage);
        return frameLayout;
    }

    private int convertDpToPixel(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 320 dp at density 1.33 gives
        // 425.6 + 0.5 = 426.1, which becomes 426.
        return (int) (dp*density + 0.5f);
    }

    /**
     * Fills the three texts and makes all four text views visible. A null buttonText, for example
     * a Facebook ad with no call to action, shows R.string.learn_more instead.
     */
    private void setRectangleDetail(final String title, final String detail, final String buttonText) {
        this.rectangleText.setText(detail);
        this.rectangleTitle.setText(title);
        if(buttonText != null) {
            this.rectangleButton.setText(buttonText);
        } else {
            this.rectangleButton.setText(R.string.learn_more);
        }
        this.rectangleTitle.setVisibility(TextView.VISIBLE);
        this.rectangleButton.setVisibility(Button.VISIBLE);
        this.rectangleText.setVisibility(TextView.VISIBLE);
        this.sponsored.setVisibility(TextView.VISIBLE);
    }
}
