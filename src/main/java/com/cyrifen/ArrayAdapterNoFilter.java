package com.cyrifen;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

/**
 * An ArrayAdapter whose filter keeps every item, so that suggestions found elsewhere (the
 * Geocoder's addresses) show as they come instead of being matched against the typed text.
 */
public class ArrayAdapterNoFilter extends ArrayAdapter<String> {

    private final Filter noFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            results.count = getCount();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            notifyDataSetChanged();
        }
    };

    public ArrayAdapterNoFilter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public Filter getFilter() {
        return noFilter;
    }
}
