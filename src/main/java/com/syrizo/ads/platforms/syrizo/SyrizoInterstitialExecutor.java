/*
 * Shows the same view as the banner executor, loaded as an interstitial, inside a full-screen
 * Dialog with a close button on top. Closing, whether by the button or by the view's own close
 * event, dismisses the dialog and then reports the close.
 */
package com.syrizo.ads.platforms.syrizo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.syrizo.ads.platforms.a.AdListener;

/**
 * A Syrizo offer full screen over the activity, with a close button.
 */
public class SyrizoInterstitialExecutor extends SyrizoBannerExecutor {
    private Activity activity;
    private Dialog dialog;

    @Override
    protected SyrizoAdManager.AdType getAdType() {
        return SyrizoAdManager.AdType.Interstitial;
    }

    @Override
    public void initialize(Context context, ViewGroup adContainer, AdListener listener) {
        // Resolved before super.initialize so that it is already set when the load starts.
        activity = toActivity(context);
        super.initialize(context, adContainer, listener);
    }

    @Override
    protected void close() {
        // The check means a close before show, or a second close, does not dismiss again; the
        // close is still reported each time.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.close();
    }

    @Override
    public void show() {
        view.bindAd();
        FrameLayout root = new FrameLayout(activity);
        // The ad view is added first and the button second, so the button is child 1 of root,
        // which the tests' pressClose relies on.
        root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        Button closeButton = new Button(activity);
        closeButton.setText("关闭");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        root.addView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Not cancelable, so the back key does not close it; only the button or the view's close
        // event does.
        dialog.setCancelable(false);
        dialog.setContentView(root);
        dialog.show();
        view.onShown();
    }
}
