/*
 * Downloads a batch of native units and float ads and reports combined progress to one listener.
 * execute submits a unit request only for units whose local file is missing; units already present
 * count as done at once. It submits a float request for every float unit. Each success adds to its
 * counter, reports the percent of both totals, and calls onDone once both counters reach their
 * totals. The first failure reports onError and drops the listener, so later callbacks do nothing.
 */
package com.greedygame.android.network;

import android.annotation.SuppressLint;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.requests.FloatAdRequest;
import com.greedygame.android.network.requests.UnitDownloadRequest;
import com.greedygame.android.sql.DungeonMaster;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;



@SuppressLint("NewApi")
public class AdDownloader {
	public interface DownloadListenerInterface {

		public void onProgress(float progress);
		public void onError();

		public void onDone();
	}

	/**
	 * Totals are fixed from the list sizes at construction and are not recomputed in execute.
	 */
	private int unitTotalCount;
	private int floatTotalCount;

	private ArrayList<String> mUnits;
	private ArrayList<String> mFloatUnits;

	private DownloadListenerInterface mDownloadListener = null;

	private boolean isDownloadByPath = true;
	private int unitDownloadCount;
	private int floatDownloadCount;
	
	private Logger mLogger;

	public AdDownloader(ArrayList<String> floatUnits, ArrayList<String> units, GreedyGameAgent.FetchType fetchType, DownloadListenerInterface downloadListener)
	{
		mUnits = units;
		mFloatUnits = floatUnits;
		mDownloadListener = downloadListener;
		mLogger = Logger.getLogger();
		unitTotalCount = units.size();
		floatTotalCount = floatUnits.size();
		unitDownloadCount = 0;
		floatDownloadCount = 0;
		// Every fetch type other than DOWNLOAD_BY_PATH gives false.
		isDownloadByPath = (fetchType == GreedyGameAgent.FetchType.DOWNLOAD_BY_PATH);
	}

	public void execute() throws UnsupportedEncodingException
	{	

		for (String unit : mUnits) {
			// An existing file at the unit's local path counts as a successful download, and no
			// request is made.
			File file = new File(CampaignManager.getInstance().getUnitLocalPath(unit));
			OnTaskDoneUnit unitDownloadListener = new OnTaskDoneUnit();
			
			if(!file.exists())
			{
				UnitDownloadRequest unitDownloadRequest = new UnitDownloadRequest(unit, isDownloadByPath, unitDownloadListener);
				unitDownloadRequest.submit();
			}
			else 
				unitDownloadListener.onDone(true);	
		}
		for (String floatUnit : mFloatUnits) {
			OnTaskDoneFloat onTaskDoneFloat = new OnTaskDoneFloat();
			FloatAdRequest floatAdRequest = new FloatAdRequest(floatUnit, onTaskDoneFloat);
			floatAdRequest.submit();	
		}
	}

	public class OnTaskDoneFloat implements FloatAdRequest.OnTaskDone{

		@Override
		public void onDone(String unitId, String json) {

			if(mDownloadListener != null){

				// Counted even when unitId or json is null, so an empty float response still moves
				// toward completion without storing anything.
				floatDownloadCount++;

				if(unitId != null && json != null){
					DungeonMaster.getInstance().insertFloatAd(CampaignManager.getInstance().getIncomingTheme(), unitId, json);	
				}
				
				// With both lists empty no callback runs, so neither onProgress nor onDone is ever
				// called.
				if(floatDownloadCount >= floatTotalCount && unitDownloadCount >= unitTotalCount){
					mDownloadListener.onProgress(100.0f);
					mLogger.i("[9.1.2] floatTotalCount = "+floatTotalCount+",downloaded = "+floatDownloadCount+"progress");
					mDownloadListener.onDone();
					
				} else {
					// Example: with 2 units and 3 floats, after 1 unit and 2 floats are done, p =
					// (2+1)*100/5 = 60.
					float p =(((float)(floatDownloadCount + unitDownloadCount))*100)/(floatTotalCount + unitTotalCount);
					mDownloadListener.onProgress(p);
					mLogger.i("[9.1.2] floatTotalCount = "+floatTotalCount+", downloaded = "+floatDownloadCount+"progress"+p);
				}
			}

		}

		@Override
		public void onError() {
			mLogger.i("[9.1.3] Error in downloading float killing listener");
			if(mDownloadListener != null){
				mDownloadListener.onError();
				// Clearing the listener silences both callback types for the rest of the batch.
				mDownloadListener = null;
			}
		}

	}

	public class OnTaskDoneUnit implements UnitDownloadRequest.UnitDownloadListenerInterface {

		@Override
		public void onDone(boolean isSuccessful) {

			// A failed unit, or a success after the listener was cleared, skips counting; a
			// failure reports onError only once.
			if(isSuccessful && mDownloadListener != null){

				unitDownloadCount++;

				if(unitDownloadCount >= unitTotalCount && floatDownloadCount >= floatTotalCount){
					// All downloads finished: report completion

					mDownloadListener.onProgress(100.0f);
					mLogger.i("[9.1.1] nativeTotalCount = "+unitTotalCount+", downloaded = "+unitDownloadCount+", baseJobState = "+isSuccessful);
					mDownloadListener.onDone();
				} else {
					// Still downloading: report progress
					float p =(((float)(floatDownloadCount + unitDownloadCount))*100)/(unitTotalCount + floatTotalCount);
					mDownloadListener.onProgress(p);
					mLogger.i("[9.1.1] nativeTotalCount = "+unitTotalCount+", downloaded = "+unitDownloadCount+", baseJobState = "+isSuccessful+"progress"+p);
				}
			}else if(mDownloadListener != null){
				mDownloadListener.onError();
				mDownloadListener = null;
			}

		}

	}


}
