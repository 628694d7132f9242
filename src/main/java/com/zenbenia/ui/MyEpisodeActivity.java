/*
 * Extends the episode map activity with a purchase gate and ad hooks driven by AbsSDK callbacks.
 * onCreate builds a full-screen, non-cancelable dialog from a layout made in code. It then creates
 * the ad manager and a BillingProcessor whose handler dismisses the dialog after a purchase. When
 * onShowVideo(int) fires and the matching product is not owned, the dialog is shown half a second
 * later with its Buy button bound to that product. The activity registers itself with SDK while
 * resumed and passes null on pause.
 */
package com.zenbenia.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.alravan.engine.AbsSDK;
import com.alravan.engine.SDK;
import com.gallavex.rabbit.runner.looneytunedash.ManagerAds;
import com.gallavex.rabbit.runner.looneytunedash.R;
import com.meldelix.alravan.map.AlravanEpisodeActivity;

public class MyEpisodeActivity extends AlravanEpisodeActivity implements AbsSDK {
    private static final String LICENSE_KEY = "YOUR_LICENSE_KEY";
    private static final String PRODUCT_ID = "product.level10";
    private static final String PRODUCT_ID_16 = "product.level16";
    private static final String MERCHANT_ID = null;
    /**
     * Billing callbacks: a completed purchase of either product dismisses the gate dialog,
     * ignoring any exception from dismiss, and an error only shows a short toast.
     */
    BillingProcessor.IBillingHandler billingHandler = new BillingProcessor.IBillingHandler() {
        @Override
        public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
            try {
                dialog.dismiss();
            } catch (Exception e) { }
        }

        @Override
        public void onPurchaseHistoryRestored() {

        }

        @Override
        public void onBillingError(int errorCode, @Nullable Throwable error) {
            showToastMsg("Buy Error");
        }

        @Override
        public void onBillingInitialized() {

        }
    };
    private BillingProcessor bp;
    private Dialog dialog;
    private LinearLayout linearLayoutRoot;
    private TextView textView;
    private Button btnBuy;
    private ManagerAds managerAds;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any exception from the parent's result handling is printed and the activity carries on.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Order matters: the layout must exist before ViewDialog sets it as content, and the
            // textView and btnBuy made here are later changed by onShowVideo.
            createLayoutBuyContinue();
            ViewDialog();
            managerAds = new ManagerAds(this);
            // Created last; isBuyLv10 and isBuyLv16 call bp, so a gate request before this point
            // throws, and onShowVideo's catch absorbs the exception.
            bp = new BillingProcessor(this, LICENSE_KEY, MERCHANT_ID, billingHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void ViewDialog() {
        dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(linearLayoutRoot);
        // Touching outside and cancelling are both disabled, so within this class the dialog
        // closes only through onProductPurchased or the Exit button finishing the activity.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity for SDK callbacks while in the foreground; onPause passes null.
        SDK.init(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDK.init(null);
    }

    @Override
    public void onExit() {

    }

    @Override
    public void onRate() {

    }

    @Override
    public void onShare() {

    }

    @Override
    public void onGameOver() {

    }

    @Override
    public void onGamePause() {
        // Pause and interstitial callbacks both show ads through ManagerAds.
        managerAds.showAds();
    }

    @Override
    public void onGameResume() {

    }

    @Override
    public void onGameNextLevel() {

    }

    @Override
    public void onShowInteristitial() {
        managerAds.showAds();
    }

    @Override
    public void onShowBanner(int banner_type) {

    }

    @Override
    public void onShowBanner() {

    }

    @Override
    public void onHideBanner() {

    }

    @Override
    public void onShowMore() {

    }

    @Override
    public void onShowAd(String URL) {

    }

    @Override
    public void onGameMenuHome() {

    }

    @Override
    public void onBuy(String id) {

    }

    @Override
    public void onBuy(int id) {


    }

    @Override
    public void onShowVideo(int point) {
        try {
            // Point 110 gates on the level-10 product, and every other point gates on the level-16
            // product. Each call replaces the Buy listener, so the button always buys the product
            // of the most recent request.
            if (point == 110) {
                if (!isBuyLv10()) {
                    showDialog();
                    btnBuy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View paramView) {
                            bp.purchase(MyEpisodeActivity.this, PRODUCT_ID);
                        }
                    });
                }
            } else {
                if (!isBuyLv16()) {
                    // This text is never reset, so after a level-16 gate a later 110 gate also
                    // shows it.
                    textView.setText("Buy full map now! ");
                    showDialog();
                    btnBuy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View paramView) {
                            bp.purchase(MyEpisodeActivity.this, PRODUCT_ID_16);
                        }
                    });
                }
            }
        } catch (Exception e) {
        }


    }

    private void showDialog() {
        // The Handler binds to the calling thread's Looper, so dialog.show runs 500 ms later on
        // that thread. On a thread without a Looper the constructor throws, and onShowVideo's
        // catch absorbs the exception.
        Handler handlerMain = new Handler();
        handlerMain.postDelayed(new Runnable() {

            @Override
            public void run() {
                dialog.show();
            }
        }, 500);

    }

    /**
     * True only when the billing processor reports PRODUCT_ID as purchased.
     */
    private boolean isBuyLv10() {
        boolean isBuy = false;
        if (bp.isPurchased(PRODUCT_ID)) {
            isBuy = true;
        }
        return isBuy;
    }

    private boolean isBuyLv16() {
        boolean isBuy = false;
        if (bp.isPurchased(PRODUCT_ID_16)) {
            isBuy = true;
        }
        return isBuy;
    }

    private void showToastMsg(final String msg) {
        // Posted with runOnUiThread so the toast is created on the UI thread whatever thread calls
        // this.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(MyEpisodeActivity.this, msg, Toast.LENGTH_SHORT).show();

            }
        });
    }

    @Override
    public void onShowVideo(String point) {

    }

    @Override
    public void onShowVideo() {
        // The parameterless video callback plays a video through ManagerAds; the int overload is
        // the purchase gate and the String overload does nothing.
        managerAds.showVideo();
    }

    public void createLayoutBuyContinue() {
        linearLayoutRoot = new LinearLayout(this);
        linearLayoutRoot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayoutRoot.setOrientation(LinearLayout.VERTICAL);

        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.ic_launcher);
        LinearLayout.LayoutParams layImg = new LinearLayout.LayoutParams(200, 200);
        layImg.gravity = Gravity.CENTER;
        imageView.setLayoutParams(layImg);

        textView = new TextView(this);
        textView.setText("Buy to continue playing");
        textView.setTextSize(20);
        LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lay.gravity = Gravity.CENTER;
        textView.setLayoutParams(lay);

        btnBuy = new android.widget.Button(this);
        btnBuy.setText("   Buy   ");
        btnBuy.setLayoutParams(lay);

        android.widget.Button btnExit = new android.widget.Button(this);
        btnExit.setText("   Exit   ");
        btnExit.setLayoutParams(lay);
        // Exit finishes the activity rather than just dismissing the dialog.
        btnExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        linearLayoutRoot.addView(imageView);
        linearLayoutRoot.addView(textView);
        linearLayoutRoot.addView(btnBuy);
        linearLayoutRoot.addView(btnExit);
    }

}
