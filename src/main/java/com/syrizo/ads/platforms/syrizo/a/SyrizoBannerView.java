/*
 * A banner view that fetches offers through the shared SyrizoAdManager and shows one offer's
 * creative image stretched to screen width. load stores the listener and the offer list; bindAd
 * then picks an offer, loads its image and sets the click action. load must run before onShown,
 * and must have reported onAdLoaded before bindAd.
 */
package com.syrizo.ads.platforms.syrizo.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syrizo.ads.util.ImageLoader;
import com.syrizo.ads.platforms.a.AdListener;
import com.syrizo.ads.platforms.syrizo.SyrizoAdInfo;
import com.syrizo.ads.platforms.syrizo.SyrizoAdManager;

import java.util.ArrayList;

public class SyrizoBannerView extends FrameLayout {
    private static SyrizoAdManager manager;
    private ImageView imageView = null;
    private AdListener listener;
    private ArrayList<SyrizoAdInfo> ads;
    /**
     * Screen width in pixels, read once at construction.
     */
    private int width = 0;

    public SyrizoBannerView(Context context) {
        super(context);
        imageView = new ImageView(context);
        addView(imageView);
        width = getScreenWidth(context);
    }
    public void load(SyrizoAdManager.AdType type, final AdListener adListener){
        if(manager == null){
            manager = SyrizoAdManager.getInstance();
        }
        this.listener = adListener;
        // These callbacks may come on the calling thread when the manager already has the list
        // cached, or on its background thread otherwise.
        manager.loadAds(type, new SyrizoAdManager.AdLoadListener() {
            @Override
            public void onLoaded(ArrayList<SyrizoAdInfo> adList) {
                ads = adList;
                adListener.onAdLoaded();
            }

            @Override
            public void onError(String message) {
                adListener.onAdFailed(message);
            }
        });
    }

    public void onShown(){
        listener.onAdImpression();
    }

    /**
     * Call only after onLoaded. It takes the next ad from the shared rotation in SyrizoAdManager.
     */
    public void bindAd(){
        // The list from onLoaded is never empty, since the manager reports it only when size is
        // above zero, so pickAd returns an ad here.
        final SyrizoAdInfo ad = SyrizoAdManager.pickAd(ads);
        // bind data
        ImageLoader loader = ImageLoader.getInstance(getContext());

        loader.load(ad.creativeUrl, new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoaded(Bitmap bmp) {
                // Keeps the aspect ratio at screen width, multiplying before dividing: a 640x100
                // bitmap on a 1080 px screen gets height 100*1080/640 = 168.
                FrameLayout.LayoutParams lps = new LayoutParams(width, bmp.getHeight()*width/bmp.getWidth());

                imageView.setLayoutParams(lps);
                imageView.setImageBitmap(bmp);
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click is reported to the listener as onAdClosed, and then the track link is
                // opened.
                listener.onAdClosed();
                manager.openUrl(getContext(), ad.trackLink);
            }
        });
    }

    private static int getScreenWidth(Context context){
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }
}
