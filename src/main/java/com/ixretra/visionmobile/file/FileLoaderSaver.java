/*
 * Static helpers that save and load bitmaps and PDF bytes in the app's private files directory,
 * and write copies into a VisionMobile folder under the app-specific external files directory. The
 * private-storage methods print any I/O error and swallow it, so their loaders return null on
 * failure. The two external methods rethrow the error and return the absolute path they wrote.
 * cleanSavedFiles prunes the private directory by file name prefix and age, so files meant for
 * pruning must be named with the img_ or pdf_ prefix.
 */
package com.ixretra.visionmobile.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileLoaderSaver {
	
	private static String TAG = "BitmapSaveLoader";
	
	public static void saveBitmapFile(Context _context, Bitmap _bitmap, String _fileName) {
		try {
			// MODE_PRIVATE replaces any existing file of the same name rather than appending to
			// it.
			FileOutputStream fos = _context.openFileOutput(_fileName, Context.MODE_PRIVATE);
			_bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void savePdfFile(Context _context, byte[] _data, String _fileName) {
		try {
			FileOutputStream fos = _context.openFileOutput(_fileName, Context.MODE_PRIVATE);
			fos.write(_data);
			fos.close();
			Log.d(TAG, "savePdfFile" + _fileName + " saved");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			_context.deleteFile(_fileName); // no part of a PDF is kept to be read as the whole one
		}
	}
	
	/**
	 * The suffix is added here, so callers pass a name without an extension. For example, "report"
	 * is returned as the external files directory plus "/VisionMobile/report.pdf".
	 */
	public static String savePdfToExternal(Context _context, byte[] _data, String _fileName) throws IOException {
		String path = _context.getExternalFilesDir(null).toString();
		_fileName = _fileName + ".pdf"; 
		FileOutputStream os = null;
		File dir = new File(path+"/VisionMobile");
		// mkdirs creates the VisionMobile folder the first time it is needed, and does nothing
		// once the folder exists.
		dir.mkdirs();
		File file = new File(dir, _fileName);
			
		// Any older file with the same name is removed first, so the new bytes replace it.
		if(file.exists())
			file.delete();
			
		try {
			os = new FileOutputStream(file);
			os.write(_data);
			os.flush();
			os.close();
			Log.d(TAG, _fileName + " saved");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		Log.d(TAG, "savePdfToExternal: saved at: "+dir.getAbsolutePath()+_fileName);
		return dir.getAbsolutePath()+"/"+_fileName;
	}
	
	/**
	 * Works like savePdfToExternal but appends ".jpeg" and writes the bitmap as JPEG at quality
	 * 100, returning the absolute path of the file.
	 */
	public static String saveBitmapFileToExternal(Context _context, Bitmap _bitmap, String _fileName) throws IOException {
		String path = _context.getExternalFilesDir(null).toString();
		_fileName = _fileName + ".jpeg";
		FileOutputStream os = null;
		File dir = new File(path+"/VisionMobile");
		dir.mkdirs();
		File file = new File(dir, _fileName);
			
		if(file.exists())
			file.delete();
		
			
		try {
			os = new FileOutputStream(file);
			_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
			os.flush();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		return dir.getAbsolutePath()+"/"+_fileName;
	}
	
	/**
	 * Returns null when the file is missing or cannot be read. BitmapFactory also returns null for
	 * data it cannot decode.
	 */
	public static Bitmap loadBitmap(Context _context, String _fileName) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = _context.openFileInput(_fileName);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Reads the whole file into memory in 16 KB chunks, and returns null when the file is missing
	 * or a read fails.
	 */
	public static byte[] loadPdf(Context _context, String _fileName) {
		try {
			FileInputStream fis = _context.openFileInput(_fileName);
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[16384];
			int bytesRead = 0;
			
			// read returns -1 at end of file, and only bytesRead bytes are copied because the last
			// chunk is usually shorter than the buffer.
			while((bytesRead = fis.read(b, 0, 16384)) != -1) {
				bos.write(b, 0, bytesRead);
			}
			bos.flush();
			
			fis.close();
			
			return bos.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Only the top level of the private files directory is scanned. For example, a pdf_ file last
	 * modified at time T is deleted once the current time is later than T plus 86,400,000 ms.
	 */
	public static void cleanSavedFiles(Context _context, boolean _force) {
		File dir = _context.getFilesDir();
		File[] fileList = dir.listFiles();
		for(int i = 0; i < fileList.length; i++) {
			// saved files expire after one day unless removal is forced
			if((fileList[i].getName().startsWith("img_") || fileList[i].getName().startsWith("pdf_")) && 
					(fileList[i].lastModified()+86400000L < System.currentTimeMillis() || _force))
				fileList[i].delete();
		}
	}

}
