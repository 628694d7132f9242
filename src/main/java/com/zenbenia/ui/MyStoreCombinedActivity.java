/*
 * Builds a single centred TextView in code rather than from a layout. Its lines are the store
 * title, the start tab formatted into store_tab, and the highlighted good code when one is set.
 */
package com.zenbenia.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.gallavex.rabbit.runner.looneytunedash.R;
import com.meldelix.alravan.AlravanBaseActivity;

/**
 * The store screen that the results screen opens: a plain screen naming the tab it opened on and
 * the good to highlight.
 */
public class MyStoreCombinedActivity extends AlravanBaseActivity {
    /**
     * Both are read once, in onCreate, so a caller must set them before starting this screen.
     * Being static, they keep their values after the screen closes until something assigns them
     * again.
     */
    public static int startTab;
    public static String highlightGoodCode;

    @Override
    protected String getTag() {
        return "MyStoreCombinedActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        String content = getString(R.string.store_title) + "\n" + getString(R.string.store_tab, startTab);
        // A null code adds no third line, so the text ends at the tab line.
        if (highlightGoodCode != null) {
            content += "\n" + highlightGoodCode;
        }
        text.setText(content);
        setContentView(text);
    }
}
