/*
 * Holds one IAB vendor's id, display name, enabled flag and purpose ids, and adapts a vendor list
 * for display. The constructor reads the purpose ids from a JSON array. Vendors sort by name,
 * ignoring case. The nested ListAdapter inflates a row layout and shows each vendor's name in it.
 */
package com.taltator.addapptr.consent;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.taltator.addapptr.R;
import com.taltator.addapptr.module.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class IABVendor implements Comparable<com.taltator.addapptr.consent.IABVendor> {

    private final String name;
    private final int id;
    /**
     * Every vendor starts enabled until setEnabled changes it.
     */
    private boolean enabled = true;
    private final Set<Integer> purposeIds = new HashSet<>();

    IABVendor(int id, String name, JSONArray purposes) throws JSONException {
        this.id = id;
        this.name = name;
        int purposesCount = purposes.length();
        for (int i = 0; i < purposesCount; i++) {
            // Null entries in the purpose array are skipped, and repeated ids collapse in the set.
            // A non-numeric entry makes getInt throw a JSONException out of the constructor.
            if (!purposes.isNull(i)) {
                purposeIds.add(purposes.getInt(i));
            }
        }
    }

    @Override
    public int compareTo(@NonNull IABVendor another) {
        // Compares by name only, ignoring case, so "abc" and "ABC" compare as equal.
        return this.name.compareToIgnoreCase(another.name);
    }

    public int getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Set<Integer> getPurposeIds() {
        // Returns the field itself, so changes made by callers alter this vendor's purposes.
        return purposeIds;
    }

    public static class ListAdapter extends ArrayAdapter<IABVendor> {
        private Activity activity;

        public ListAdapter(Activity activity, List<IABVendor> vendors) {
            // A resource id of -1 is passed because getView inflates its own layout instead of
            // relying on the base adapter.
            super(activity, -1, vendors);
            this.activity = activity;
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            // A recycled convertView is reused; a new row is inflated only when none is supplied.
            if (view == null) {
                view = activity.getLayoutInflater().inflate(R.layout.aatkit_vendors_view, parent, false);
            }
            IABVendor vendor = getItem(position);

            // A null item is logged and replaced by an empty View instead of a filled row.
            if (vendor == null) {
                Logger.e(this, "Vendor is null!");
                return new View(getContext());
            }

            TextView textView = view.findViewById(R.id.vendors_text_view);
            textView.setText(vendor.name);
            return view;
        }
    }
}
