/*
 * A panel whose button, found once inflation has finished, posts ShindigEventOverCloseEvent and
 * hides the panel. What happens to the popup underneath is left to the event's subscriber.
 */
package biz.obralin.toonrunner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.gallavex.rabbit.runner.looneytunedash.R;
import com.meldelix.alravan.events.ShindigEventOverCloseEvent;

import de.greenrobot.event.EventBus;

/** Panel shown over the shindig progress popup when the event is over; its button closes it. */
public class ShindigEventOverLayout extends RelativeLayout {

    public ShindigEventOverLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children exist only after inflation, so the button is looked up here and not in the
        // constructor.
        findViewById(R.id.shindig_event_over_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ShindigEventOverCloseEvent());
                setVisibility(View.INVISIBLE);
            }
        });
    }
}
