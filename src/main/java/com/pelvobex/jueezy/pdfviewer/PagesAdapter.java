/*
 * Supplies one page bitmap per list row. For the fast-scroll bar it also supplies a 1-based page
 * label (position 0 shows "1") and each row's measured height. getItemViewType returns the
 * position, so every page is its own view type, and getViewTypeHeight uses that type as the bitmap
 * index.
 */
package com.pelvobex.jueezy.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvobex.jueezy.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.List;

public class PagesAdapter extends RecyclerView.Adapter<PagesAdapter.MyViewHolder> implements FastScrollRecyclerView.SectionedAdapter, FastScrollRecyclerView.MeasurableAdapter {

    @Override
    public String getSectionName(int position) {
        return (position+1)+"";
    }

    @Override
    public int getViewTypeHeight(RecyclerView parent, RecyclerView.ViewHolder holder, int viewType) {
        // Measures a throwaway ImageView that holds the page's bitmap, at the list's exact width
        // with unbounded height. The scroller gets the image's height at that width, so rows of
        // different heights are sized correctly.
        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmaps.get(viewType));
        // create a measure spec with the maximum available width
        // but UNSPECIFIED height
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        view.measure(widthMeasureSpec, heightMeasureSpec);
        return view.getMeasuredHeight();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rootView;
        ImageView imageView;
        MyViewHolder(View view) {
            super(view);
            rootView = view.findViewById(R.id.root);
            imageView = view.findViewById(R.id.image_view);
        }
    }

    private Context context;
    private List<Bitmap> bitmaps;
    private RecyclerView recyclerView;

    PagesAdapter(Context context, List<Bitmap> bitmaps, RecyclerView recyclerView){
        this.context = context;
        this.bitmaps = bitmaps;
        this.recyclerView = recyclerView;
    }

    @Override
    public PagesAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pdf_image_item, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.imageView.setImageBitmap(bitmaps.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as no pages instead of throwing.
        if(bitmaps == null)
            return 0;
        return bitmaps.size();
    }


    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
