/*
 * Models a consent purpose, IAB or not, whose enabled flag the user toggles, together with an
 * adapter that binds purposes to rows holding a title, a switch, a description and a details
 * button. Toggling the switch writes straight into the Purpose object, so the list the adapter was
 * given shows the user's choices. The details button calls back into ConsentActivity, which picks
 * the dialog by whether the purpose is IAB.
 */
package com.taltator.addapptr.consent;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.taltator.addapptr.ConsentActivity;
import com.taltator.addapptr.R;
import com.taltator.addapptr.module.Logger;

import java.util.List;

public class Purpose {
	private final int id;
	/**
	 * Starts enabled; a decoded old consent string may overwrite it for IAB purposes.
	 */
	private boolean enabled = true;
	private String name;
	private String description;
	/**
	 * Decides which details dialog opens and whether translations and the old consent string may
	 * change this purpose.
	 */
	private final boolean isIAB;

	public Purpose(int id, boolean isIAB, String name, String description) {
		this.id = id;
		this.isIAB = isIAB;
		this.name = name;
		this.description = description;
	}

	boolean isIAB() {	return isIAB; }
	public int getId() { return id; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) {	this.enabled = enabled;	}
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public static class ListAdapter extends ArrayAdapter<Purpose> {
		private ConsentActivity consentActivity;

		public ListAdapter(ConsentActivity consentActivity, List<Purpose> purposes) {
			// The resource id -1 is not used because getView inflates its own layout.
			super(consentActivity, -1, purposes);
			this.consentActivity = consentActivity;
		}

		@NonNull
		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			final Purpose purpose = getItem(position);
			// Returns an empty placeholder view instead of binding a null item.
			if (purpose == null) {
				Logger.e(this, "Purpose is null!");
				return new View(getContext());
			}
			if (convertView == null) {
				convertView = consentActivity.getLayoutInflater().inflate(R.layout.aatkit_purpose_view, parent, false);
			}
			TextView title = convertView.findViewById(R.id.purposeTitleView);
			Switch purposeSwitch = convertView.findViewById(R.id.purposeSwitch);
			TextView description = convertView.findViewById(R.id.purposeDescriptionView);
			Button details = convertView.findViewById(R.id.purposeDetailsButton);
			
			title.setText(purpose.getName());
			// Detach the old listener so that setChecked() does not update
			// the purpose previously bound to this recycled view.
			purposeSwitch.setOnCheckedChangeListener(null);
			purposeSwitch.setChecked(purpose.isEnabled());
			description.setText(purpose.getDescription());

			// The new listener captures this row's purpose, so later toggles update only it.
			purposeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					purpose.setEnabled(isChecked);
				}
			});
			details.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// IAB purposes open a dialog for their id; all others share one simple consent
					// dialog.
					if (purpose.isIAB()) {
						consentActivity.showPurposeDetailsDialog(purpose.getId());
					} else {
						consentActivity.showSimpleConsentDetailsDialog();
					}
				}
			});
			return convertView;
		}
	}

}
