/*
 * Renders a list of IndexItem rows, each showing the file name, short name and page count, from a
 * list the caller supplies.
 */
package com.pelvobex.jueezy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvobex.jueezy.models.IndexItem;

import java.util.List;

public class StudyMaterialIndexAdapter extends ArrayAdapter<IndexItem> {

    Context context;
    List<IndexItem> items;

    public StudyMaterialIndexAdapter(Context context, List<IndexItem> items) {
        // The superclass gets no list, so the row count comes only from the getCount override and
        // items must not be null.
        super(context,0);
        this.context = context;
        this.items = items;

    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {

        // A fresh row is inflated on every call instead of reusing the recycled view.
        LinearLayout li = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_study_material_index, null, false);


        TextView fileName, id, altName, noOfPages;
        fileName = li.findViewById(R.id.file_name);
        id = li.findViewById(R.id.id);
        altName = li.findViewById(R.id.alt_names);
        noOfPages = li.findViewById(R.id.no_of_pages);

        IndexItem current = items.get(position);

        fileName.setText(current.getFileName());
        id.setText(current.getShortName());
        // The alternate-name field is always blanked.
        altName.setText("");
        // Appending "" passes a String; setText with a bare int would be read as a resource ID.
        noOfPages.setText(current.getNoOfPages()+"");


        return li;
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
