/*
 * Shows ToonInGameJNI.unlockedCostumeId as the whole screen, in a single text view made in code
 * without a layout resource.
 */
package biz.obralin.toonrunner;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The costume screen a costume reward opens: it shows the unlocked costume. */
public class CostumeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView costumeText = new TextView(this);
        // Read once in onCreate; a later change is not shown.
        costumeText.setText(ToonInGameJNI.unlockedCostumeId);
        setContentView(costumeText);
    }
}
