/*
 * Holds display data for an ad vendor that is outside the IAB list and adapts the static list from
 * NonIABVendorlistProvider into list rows. Each row shows the vendor name and a privacy policy
 * link. It also shows a partners link only when the vendor has one. Tapping a link opens its URL
 * with an ACTION_VIEW intent started from the hosting activity.
 */
package com.taltator.addapptr.consent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.taltator.addapptr.R;
import com.taltator.addapptr.module.Logger;

public class NonIABVendor {
	private final String name;
	private final String privacyPolicyUrl;
	/**
	 * May be null; a null value hides the partners view in the row.
	 */
	private final String partnersUrl;

	NonIABVendor(@NonNull String name, @NonNull String privacyPolicyUrl, String partnersUrl) {
		this.name = name;
		this.privacyPolicyUrl = privacyPolicyUrl;
		this.partnersUrl = partnersUrl;
	}

	public static class ListAdapter extends ArrayAdapter<NonIABVendor> {
		private Activity activity;

		public ListAdapter(Activity activity) {
			// The resource id -1 is never used because getView inflates its own layout; the
			// adapter is backed by the shared static vendor list.
			super(activity, -1, NonIABVendorlistProvider.getVendorsList());
			this.activity = activity;
		}

		@NonNull
		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			// Inflates only when there is no recycled row to reuse.
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.aatkit_non_iab_vendors_view, parent, false);
			}
			final NonIABVendor item = getItem(position);
			if (item == null) {
				Logger.e(this, "Vendor is null!");
				return new View(getContext());
			}
			TextView nameView = convertView.findViewById(R.id.nameView);
			nameView.setText(item.name);
			// The listener is set again on every bind, so a recycled row opens the URL of the
			// vendor now shown.
			convertView.findViewById(R.id.privacyPolicyView).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(item.privacyPolicyUrl));
					activity.startActivity(i);
				}
			});

			View partnersView = convertView.findViewById(R.id.partnersView);
			// Visibility is set in both branches because a recycled row may have been hidden by an
			// earlier vendor.
			if (item.partnersUrl == null) {
				partnersView.setVisibility(View.GONE);
			} else {
				partnersView.setVisibility(View.VISIBLE);
				partnersView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(item.partnersUrl));
						activity.startActivity(i);
					}
				});
			}

			return convertView;
		}
	}

}
