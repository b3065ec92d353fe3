package com.greedygame.android.utilities;

import android.content.Context;
import android.util.Log;

import com.greedygame.android.constants.LoggerConstants;
import com.greedygame.android.logger.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class for file related functions.
 */
public class FileUtils {

	public static final Logger logger = Logger.getLogger();

	public static void delete(File f) {
		if (f.isDirectory()) {
			Logger.getLogger().i(
					"[12.2.0] Removing Directory" + f.getName());
			for (File c : f.listFiles())
				delete(c);
		}
		if (f.delete()) {
			logger.d("[12.2.1] Removed file : " + f.getName());
		} else {
			logger.e("[12.2.1] Failed to delete file : " + f.getName());
		}
	}

	public static String getChecksum(String datafile) {

		String digest = null;

		try {

			File f = new File(datafile);
			if (f.exists()) {
				MessageDigest md = MessageDigest.getInstance("MD5");
				FileInputStream fis = new FileInputStream(datafile);
				byte[] dataBytes = new byte[1024];

				int nread = 0;
				try {
					while ((nread = fis.read(dataBytes)) != -1) {
						md.update(dataBytes, 0, nread);
					}
				} finally {
					fis.close();
				}
				byte[] mdbytes = md.digest();

				StringBuffer sb = new StringBuffer("");
				for (int i = 0; i < mdbytes.length; i++) {
					sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16)
							.substring(1));
				}
				digest = sb.toString();
			}

		} catch (IOException ioe) {
			Logger.getLogger().e("[12.2.2] Checksum IOException",
					ioe);
		} catch (NoSuchAlgorithmException nsae) {
			Logger.getLogger().e("[12.2.2] Checksum No AlgoException",
					nsae);
		} catch (Exception ex) {
			Logger.getLogger().e("[12.2.2] Checksum Exception", ex);
		}

		return digest;
	}

	public static boolean download(byte[] response, String outFilename)
			throws IOException {
		InputStream inStream = null; // read from the response bytes
		OutputStream outStream = null; // write to file

		Logger.getLogger().i(
				"[12.2.3] AcceptedFileLength is : " + response.length);

		if (response.length == 0) {
			return true;
		}

		// If file present with the same length, return without writing...
		File outFile = new File(outFilename);
		if (outFile.exists()) {
			if (response.length == outFile.length()) {
				Logger.getLogger().d(
						"[12.2.4] File " + outFilename + " already exists of length "
								+ response.length);
				return true;
			} else {
				Logger.getLogger().e(
						"[12.2.4] File " + outFilename + " exists but failed length check. Deleting");
				delete(outFile);
			}
		}

		long acceptedFileLength = response.length;
		outStream = new FileOutputStream(outFile);
		inStream = new ByteArrayInputStream(response);

		byte[] data = new byte[4096]; // read 4096 byte chunks
		long total_downloaded = 0; // calculate total bytes written
		int byte_count; // bytes read for each loop

		Logger.getLogger().i(
				"[12.2.5] Saving file " + outFilename + " with length "
						+ response.length);

		// read the input stream until it is exhausted
		try {
			while ((byte_count = inStream.read(data)) != -1) {
				total_downloaded += byte_count;
				outStream.write(data, 0, byte_count);
			}
		} catch (IOException ioe) {
			outStream.close();
			throw ioe;
		}

		// If the written length doesn't match the response length,
		// treat the file as corrupted
		if (acceptedFileLength != total_downloaded) {
			Logger.getLogger()
					.e("[12.2.6] File write length does not match response byte length. Possible corruption. Deleting");
			outStream.flush();
			delete(outFile);
			outStream.close();
			inStream.close();
			return false;
		}

		// We were successful
		outStream.close();
		inStream.close();
		return true;
	}

	/*
	 * We create files in our app-specific folder. These are not publicly
	 * visible, so we don't need external permsissions.
	 */

	/**
	 * 
	 * @param context
	 *            Application's Context
	 * @param folderName
	 *            Folder path beneath app's files
	 * @param outFilename
	 *            File to be appended to folder path
	 */
	public static String createFile(Context context, String folderName,
			String outFilename, boolean isExternal) {

		String path = null;

		try {
			if(isExternal) {
				File f = context.getExternalFilesDir(folderName);
				if(f != null) {
					path = f.getAbsolutePath();
					if (outFilename != null) {
						path += File.separator + outFilename;
					}
				}
			} else {
				File folder = context.getFilesDir();
				File innerFolder = new File(folder, folderName);
				if (innerFolder.exists() || innerFolder.mkdirs()) {

					path = innerFolder.getAbsolutePath();
					if (outFilename != null) {
						path += File.separator + outFilename;
					}
				} else {
					throw new Exception("[12.2.7] Folder not created");
				}

			}
		} catch (Exception ex) {
			Log.e(LoggerConstants.DEFAULT_TAG,
					"[12.2.8] Exception while creating file : " +ex.toString());
			path = null;
		}
		return path;
	}
	
	public static String getNewLogFile(){
		
	
		return LoggerConstants.LOG_FILE_PREFIX + "_" + StringUtils.getSimpleDate()+"_"+StringUtils.getEpoch()+LoggerConstants.LOGFILE_EXT;
	}

	/*
	 * We create directories in our app-specific folder. These are not publicly
	 * visible, so we don't need external permsissions.
	 */

	/**
	 * 
	 * @param context
	 *            Application's Context
	 * @param folderName
	 *            Folder path beneath app's files
	 */
	public static String createDirectory(Context context, String folderName,
			boolean isExternal) {

		String path = null;

		try {
			if(isExternal) {
				File f = context.getExternalFilesDir(folderName);
				if(f != null) {
					path = f.getAbsolutePath();
				}
			} else {
				File folder = context.getFilesDir();
				File innerFolder = new File(folder, folderName);

				if (innerFolder.exists() || innerFolder.mkdirs()) {
					path = innerFolder.getAbsolutePath();
				} else {
					throw new Exception("[12.2.9] Folder not created");
				}
			}
		} catch (Exception ex) {
			logger.e("[12.2.10] Exception while creating directory", ex);
			path = null;
		}

		return path;
	}

	public static String getExtension(String filename) {

		String result = "";

		if (!StringUtils.isNullOrEmpty(filename)) {
			int index = -1;
			String fileWithoutPath = filename;

			// find file name from full path
			index = filename.lastIndexOf(File.separator);
			if (index != -1) {
				fileWithoutPath = filename.substring(index + 1);
			}

			// Get extension
			index = fileWithoutPath.lastIndexOf('.');
			if (index != -1) {
				result = fileWithoutPath.substring(index + 1);
			}
		}
		return result;
	}
	
	public static String readTextFile(String inputFile) throws IOException {
		BufferedReader reader = new BufferedReader(
			new FileReader(inputFile));

		StringBuilder stringBuilder = new StringBuilder();

		try {
			// lines are joined without separators
			for (String line; (line = reader.readLine()) != null;) {
				stringBuilder.append(line);
			}
		} finally {
			reader.close();
		}

		return stringBuilder.toString();
	}
}
