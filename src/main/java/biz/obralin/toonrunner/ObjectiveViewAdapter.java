/*
 * Binds a list of ObjectiveViewData to inflated objective_row views, reusing recycled rows through
 * a holder kept in each row's tag. Each call copies the name and value text and sets the status
 * image from the complete and done flags. A row therefore changes only when the list asks for its
 * view again.
 */
package biz.obralin.toonrunner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavex.rabbit.runner.looneytunedash.R;

import java.util.List;

/**
 * Rows of the results screen's objective list. The status image shows a check once the row's task
 * is complete; a finished row that is not complete keeps the icon the results layout gave it.
 */
public class ObjectiveViewAdapter extends ArrayAdapter<ObjectiveViewData> {

    /**
     * Caches the row's three child views so that a reused row skips findViewById.
     */
    public static class ObjectiveViewDataHolder {
        public TextView nameText;
        public TextView valueText;
        public ImageView statusImage;
    }

    public ObjectiveViewAdapter(Context context, List<ObjectiveViewData> rows) {
        super(context, R.layout.objective_row, rows);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ObjectiveViewDataHolder holder;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.objective_row, parent, false);
            holder = new ObjectiveViewDataHolder();
            holder.nameText = (TextView) row.findViewById(R.id.objective_row_name);
            holder.valueText = (TextView) row.findViewById(R.id.objective_row_value);
            holder.statusImage = (ImageView) row.findViewById(R.id.objective_row_status);
            // The tag is how the else branch finds the holder of a recycled row.
            row.setTag(holder);
        } else {
            holder = (ObjectiveViewDataHolder) row.getTag();
        }

        ObjectiveViewData data = getItem(position);
        holder.nameText.setText(data.getName());
        holder.valueText.setText(data.getValue());
        // Complete sets the check. Not complete and not yet done clears the image. Done but not
        // complete leaves the view's current image untouched.
        if (data.isComplete()) {
            holder.statusImage.setImageResource(R.drawable.check_big);
        } else if (!data.isDone()) {
            holder.statusImage.setImageDrawable(null);
        }
        return row;
    }
}
