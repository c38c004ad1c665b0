/*
 * Builds feature cards for a list of AppFeature items, filling title, description, icon and an
 * optional new tag. Tapping a card passes its title and type to MainActivity.handleFeatureClick
 * when the adapter was created with that activity as its context.
 */
package com.pelvobex.jueezy;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvobex.jueezy.models.AppFeature;

import java.util.List;

public class FeaturesAdapter extends ArrayAdapter<AppFeature> {
    private List<AppFeature> appFeatures;
    private int marginInPixels;
    private Context context;

    public FeaturesAdapter(Context context, List<AppFeature> appFeatures) {
        super(context, 0, appFeatures);
        this.appFeatures = appFeatures;
        this.context = context;
        // 12 dp turned into pixels for this screen once, e.g. 24 px at a density of 2.0, and
        // reused for every card.
        marginInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled view is reused as is, so every field below must be set on each call.
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.card_feature, parent, false);
        AppFeature appFeature = appFeatures.get(position);
        TextView title = view.findViewById(R.id.title);
        TextView desc = view.findViewById(R.id.description);
        ImageView newTag = view.findViewById(R.id.new_tag);
        ImageView imageView = view.findViewById(R.id.icon);

        title.setText(appFeature.getTitle());
        desc.setText(appFeature.getDescription());


        // Both branches set the title margin, because a recycled card may still carry the margin
        // left by a different feature.
        if (appFeature.isNew()) {
            newTag.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) title.getLayoutParams());
            layoutParams.setMarginStart(marginInPixels);
            title.setLayoutParams(layoutParams);
        } else {
            newTag.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) title.getLayoutParams());
            layoutParams.setMarginStart(0);
            title.setLayoutParams(layoutParams);
        }

        imageView.setImageResource(appFeature.getIcon());

        // Only a MainActivity context forwards the tap; in any other context the card ignores
        // clicks.
        view.setOnClickListener(v -> {
            if (context instanceof MainActivity) {
                ((MainActivity) context).handleFeatureClick(appFeature.getTitle(), appFeature.getType());
            }
        });

        return view;
    }
}
