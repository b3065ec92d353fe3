/*
 * A process-wide logger that runs as its own thread. Callers put messages on a bounded blocking
 * queue through i, d and e. The run loop takes each message, sends it to logcat and, while file
 * writing is enabled, appends it to a log file. The single instance is built and started when the
 * class loads. File output also needs a path and name and then startLogging to open the writer.
 * The file methods are synchronized so the consumer thread and callers never touch the writer at
 * the same time.
 */
package com.greedygame.android.logger;

import android.Manifest;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.constants.LoggerConstants;
import com.greedygame.android.helper.PermissionManager;
import com.greedygame.android.utilities.FileUtils;
import com.greedygame.android.utilities.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class Logger extends Thread{
	private final BlockingQueue<Log> logQueue;
	/**
	 * Volatile because the consumer thread sets it in run's finally block while callers read it in
	 * log; once it is true, new messages are silently dropped.
	 */
	private volatile boolean loggerTerminated;
	/**
	 * Sentinel message; when run takes a log equal to it, the loop ends.
	 */
	private static final Log SHUTDOWN_REQ = new Log(LoggerConstants.LOG_SHUTDOWN_MSG);
	private static boolean isDebug;
	/**
	 * Static and shared with every caller; the consumer thread checks it for each message, so a
	 * change takes effect from the next message dequeued.
	 */
	private static boolean isFileWriteEnabled;
	private BufferedWriter mLogBufferedWriter;
	private String mLogFileName;
	private String mFilePath = null;
	private final String TAG = getClass().getSimpleName();

	/**
	 * Built eagerly, and the constructor calls start, so the consumer thread is running as soon as
	 * getLogger can be called.
	 */
	private static final Logger mLogger = new Logger();
	
	private Logger(){
		// Once LOG_BUFFER_SIZE messages are waiting, put in log blocks the calling thread until
		// the consumer frees a slot.
		logQueue = new ArrayBlockingQueue<Log>(LoggerConstants.LOG_BUFFER_SIZE);
		start();
	}

	@Override
	public void run() {
		try{
			while(true){
				// take blocks until a message arrives; an interrupt here leaves the loop through
				// the catch below.
				Log log = logQueue.take();
				if(log.equals(SHUTDOWN_REQ)){
					break;
				}else{
					// Log to logcat
					androidLog(log);
					if(isFileWriteEnabled) // also write to file when enabled
						writeLogFile(log);
				}

			}
		}catch(InterruptedException iex){
			android.util.Log.e(LoggerConstants.DEFAULT_TAG, "Writing to logFile Interrupted "+iex.toString());
		}
		finally{
			// Set after a normal shutdown and after an interrupt alike, so log stops queuing
			// messages that no thread would ever take.
			loggerTerminated = true;
		}
	}

	public void setDebugLog(boolean value){
		Logger.isDebug = value;
	}

	public void setFileWriteStatus(boolean value){
		// Acts only on a change; turning writing off closes the writer, but turning it on opens
		// nothing, so startLogging is still needed for file output.
		if(value != Logger.isFileWriteEnabled){
			Logger.isFileWriteEnabled = value;
			// close the log file when file logging is turned off
			if(!Logger.isFileWriteEnabled)
				closeLogFile();
		}
	}

	private void androidLog( Log log){
		switch(log.logType){
		case ERROR:
			android.util.Log.e(LoggerConstants.DEFAULT_TAG, log.msg);
			break;
		case INFO:
			android.util.Log.i(LoggerConstants.DEFAULT_TAG, log.msg);
			break;
		case DEBUG:
			// DEBUG messages reach logcat at info level, the same as INFO.
			android.util.Log.i(LoggerConstants.DEFAULT_TAG, log.msg);
			break;
		default:
			break;
		}
	}

	public void i(String logline){
		log(LogType.INFO, logline);
	}

	public void d(String logline){
		// Filtered before queuing, so disabled debug messages never take a queue slot.
		if(Logger.isDebug)
			log(LogType.DEBUG, logline);
	}
	public void e(String logline){
		log(LogType.ERROR, logline);
	}

	public void e(String logline, Exception e){
		// String concatenation turns a null exception message into the text "null" rather than
		// failing.
		log(LogType.ERROR, logline+" Exception:"+e.getMessage());
	}

	private void log(LogType logtype, String logline){
		if(!loggerTerminated){
			try{
				logQueue.put(new Log(logtype, logline));
			}catch (final InterruptedException ex){
				// Restores the interrupt flag before throwing, so the caller can still see that it
				// was interrupted.
				Thread.currentThread().interrupt();
				throw new RuntimeException("Unexpected interruption from Log");
			}
		}
	}

	public static Logger getLogger(){
		return mLogger;
	}

	private synchronized void createLogFile(){
        try{
            // Closes any earlier writer first, so reopening with a new path or name does not leave
            // the old file open.
            closeLogFile();
		String filePath = FileUtils.createFile(GreedyGameAgent.getAppContext(), mFilePath, mLogFileName, PermissionManager.getInstance().has(Manifest.permission.WRITE_EXTERNAL_STORAGE));
            File file = new File(filePath);
            // Append mode keeps existing file content and adds new lines after it.
            FileWriter fw = new FileWriter(file.getAbsoluteFile(),true);
            mLogBufferedWriter = new BufferedWriter(fw);
            android.util.Log.i(LoggerConstants.DEFAULT_TAG, "File created under "+filePath);
        }catch(IOException ioe){
            android.util.Log.e(LoggerConstants.DEFAULT_TAG,"IO Exception while opening log file"+ioe.toString());
        }catch(NullPointerException e){
        	android.util.Log.e(LoggerConstants.DEFAULT_TAG, "NPE while creating file for logging"+e.toString());
        }
	}
	
	private synchronized void writeLogFile(Log log){
		try{
			if( null != mLogBufferedWriter){
				mLogBufferedWriter.write(log.toString());
				mLogBufferedWriter.newLine();
				// Flushing after every line keeps the file current, at the cost of one write per
				// message.
				mLogBufferedWriter.flush();
			}
		}catch(IOException ioe){
			android.util.Log.e(LoggerConstants.DEFAULT_TAG, "IO Exception while writing log file");
			android.util.Log.e(LoggerConstants.DEFAULT_TAG,ioe.toString());
			// After a failed write the writer is dropped, so later messages skip the file until
			// createLogFile runs again.
			mLogBufferedWriter = null ;
		}
	}

	public void setLogFileName(String logFileName){
		this.mLogFileName = logFileName;
	}

	/**
	 * Closes the file buffer if exists
	 * @return true on success
	 */
	public synchronized boolean closeLogFile(){
		boolean status = true;
		try{
			if(mLogBufferedWriter != null)
				mLogBufferedWriter.close();
		}catch(IOException ioe){
			android.util.Log.e(LoggerConstants.DEFAULT_TAG, "IO Exception while closing log file");
			android.util.Log.e(LoggerConstants.DEFAULT_TAG,ioe.toString());
			mLogBufferedWriter = null;
			status = false;
		}
		return status;
	}
	
	/**
	 * The new name is used only when startLogging next creates the file.
	 */
	public void refreshLogFile(String fileName){
		closeLogFile();
		this.mLogFileName = fileName;		
	}

	public void setFilePath(String filePath){
		closeLogFile();
	
		// A null or empty path is ignored, so the previous path stays, starting from null.
		if(!StringUtils.isNullOrEmpty(filePath))
			mFilePath = filePath;
	}
	
	public void startLogging(){
		createLogFile();
	}
}
