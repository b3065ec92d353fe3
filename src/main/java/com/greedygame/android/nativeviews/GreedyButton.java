/*
 * A Button that stands in for a banner ad unit. fetchHeadAd looks up banner content for the unit
 * id and the current theme, then loads the banner's page into an engagement web view ahead of
 * time. It also attaches a click handler that opens GGAdHeadActivity with the banner's local path,
 * URL and unit id. Fetching again for the unit already held only shows the button. getIncent also
 * registers a listener that is told whether content was found.
 */
package com.greedygame.android.nativeviews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.greedygame.android.adhead.BannerContent;
import com.greedygame.android.adhead.GGAdHeadActivity;
import com.greedygame.android.adhead.IFloatAdInterface;
import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.engagement_window.EngageWebView;
import com.greedygame.android.engagement_window.EngagementWindowManager;
import com.greedygame.android.exceptions.AgentInitNotCalledException;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.sql.DungeonMaster;

public class GreedyButton extends Button implements IFloatAdInterface{

	/**
	 * onDone receives true when banner content is held or found for the unit, and false when the
	 * lookup finds none.
	 */
	public interface IncentLoadedInterface{
		void onDone(boolean isLoaded);
	}
	
	private BannerContent mBannerContent;
	private String mUnitId;
	
	private IncentLoadedInterface mIncentLoadedListener = null;

	/**
	 * Attached only after a lookup finds content and removed on a miss, so clicks open the window
	 * only while content is held.
	 */
	OnClickListener onBannerClick = new OnClickListener(){
		@Override
		public void onClick(View view) {
			showEngagementWindow();
		}
	};

	private final Logger mLogger;
	
	public GreedyButton(Activity activity) {
		super(activity);	
		mLogger = Logger.getLogger();
		mLogger.i("[8.0.0]GreedyButton called with (Context mContext)");
	}

	public GreedyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLogger = Logger.getLogger();
		mLogger.i("[8.0.0]GreedyButton called with (Context mContext, AttributeSet attrs)");
	}

	public void getIncent(String unitId, IncentLoadedInterface incentLoadedListener) throws AgentInitNotCalledException{
		// The listener is never cleared, so later fetchHeadAd calls on this button also report to
		// it.
		mIncentLoadedListener = incentLoadedListener;
		fetchHeadAd(unitId, -1, -1);
	}

	@Override
	public void fetchHeadAd(String unitId) throws AgentInitNotCalledException {
		// Every overload ends here with coordinates of -1, and isOverride is ignored; the
		// coordinates are only logged.
		fetchHeadAd(unitId, -1, -1);
	}

	@Override
	public void fetchHeadAd(String unitId, boolean isOverride) throws AgentInitNotCalledException {
		fetchHeadAd(unitId, -1, -1);
	}


	public void fetchHeadAd(String unitId,int diX,int diY ) throws AgentInitNotCalledException 
	{
		// Set before the init check, so the unit id changes even when the exception below is
		// thrown.
		mUnitId = unitId;

		// Un-initialized
		if (GreedyGameAgent.getAppContext() == null)
			throw new AgentInitNotCalledException();
		
		// The cache check compares against the content held; unitId must be non-null for equals to
		// be called.
		if(mBannerContent != null && mUnitId.equals(mBannerContent.getUnitId())) {
			mLogger.i("[8.0.1] FetchAdHead - "+unitId+" isCached");
			setVisibility(View.VISIBLE);
			if(mIncentLoadedListener != null)
				mIncentLoadedListener.onDone(true);
			return;
		} else {
			
			// A miss overwrites the held content with the lookup result, possibly null, so a
			// failed lookup also clears the cache.
			mBannerContent = DungeonMaster.getInstance().getBannerContent(unitId, CampaignManager.getInstance().getIncomingTheme());
			
			if(mBannerContent != null) {
				mLogger.i("[8.0.2] FetchAdHead - "+unitId+" with "+diX+","+diY+", previous mUnitId="+ mBannerContent.getUnitId());
				if(mIncentLoadedListener != null)
					mIncentLoadedListener.onDone(true);
				// The web view is looked up by the banner's web URL, tagged with the unit id and
				// loaded at once, sized to fill its parent.
				EngageWebView webView = EngagementWindowManager.getInstance().getEngagementInstance(mBannerContent.getWebUrl());
				webView.setUnitID(mUnitId);
				webView.loadUrl(mBannerContent.getWebUrl());
				webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				this.setOnClickListener(onBannerClick);
				setVisibility(View.VISIBLE);
				return;
			} else {
				// On a miss the click handler is detached, but the button's current visibility is
				// left as it was.
				this.setOnClickListener(null);
				if(mIncentLoadedListener != null)
					mIncentLoadedListener.onDone(false);
			}
		}
		

	}


	private void showEngagementWindow() {
		// Open the engagement window in its own activity
		mLogger.i("[8.0.3] showing EngWindow"+mBannerContent.toString());

		Intent i = new Intent(getContext() , GGAdHeadActivity.class);
		i.putExtra("localpath", mBannerContent.getLocalPath());
		i.putExtra("url", mBannerContent.getWebUrl());
		i.putExtra("unit_id", mBannerContent.getUnitId());
		i.putExtra("isFloat", false);
		getContext().startActivity(i);
	}

	@Override
	public void remove() {			
		mLogger.i("[8.0.4] Removed GreedyButton : "+mUnitId);
		// Hides the button and removes it from layout, but keeps the held content, so a later
		// fetch for the same unit shows it again without a new lookup.
		setVisibility(GONE);		
	}
}
