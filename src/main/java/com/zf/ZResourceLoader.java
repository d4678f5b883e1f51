package com.zf;

import android.app.Activity;
import android.content.res.AssetManager;

import com.platform.core.ZLog;
import com.platform.core.ServiceRegistry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ZResourceLoader {
	public static final String TAG = "ZResourceLoader";

	// Address prefixes
	static final String assets = "assets://";
	static final String internal = "internal://";
	static final String external = "external://";
	static final String absolute = "/";

	// members
	private Activity m_activity;
	private AssetManager m_assetManager;

	public ZResourceLoader() {
		m_activity = ServiceRegistry.getInstance().getActivity();
		m_assetManager = m_activity.getAssets();
	}

	/**
	 * 
	 * @param activity
	 * @param manager
	 * @param address
	 * @return Input stream from asset, internal and external space
	 * Address convention is named to have descent solution over resource space
	 * Seek for File Analogy for valid address space being listed...
	 * @throws IOException 
	 */
	private static InputStream getInputStream(Activity activity, AssetManager manager, String address) throws IOException {
		if (address.startsWith(internal) || address.startsWith(external)) {
			boolean isInternal = address.startsWith(internal);
			File basePath;
			if(isInternal){
				basePath = activity.getFilesDir();
				address = address.replace(internal, "");
			}else{
				basePath = activity.getExternalFilesDir(null);
				address = address.replace(external, "");
			}			
			File path = new File(basePath, address);
			try{
				return new FileInputStream(path);
			}catch(Exception e){
				ZLog.warning(TAG, e.getMessage());
				// A missing internal or external file yields null rather than an exception.
				// loadData then fails on the null inside its try and returns null.
				return null;
			}			
		} else if (address.startsWith(absolute)) {
			File path = new File(address);
			return new FileInputStream(path);
		} else {
			if (address.startsWith(assets)) {
				address = address.replace(assets, "");
			}			
			return manager.open(address);
		}
	}

	/**
	 * Quietly close given input stream
	 * 
	 * @param stream
	 */
	private static void quietlyClose(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * Will create folder for internal or absolute address
	 * @param address
	 */
	public void createFolder(String address) {
		if (address.startsWith(internal)) {
			address = address.replace(internal, "");
			File path = new File(m_activity.getFilesDir(), address);
			path.mkdirs();
		} else if (address.startsWith(absolute)) {
			File path = new File(address);
			path.mkdirs();
		} else {
			ZLog.info(TAG, "Can't create anything in assets");
		}
	}
	
	public String getCachePath() {		
		try {
			File path = m_activity.getCacheDir();
			return path.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Only internal addresses are listed, and only by bare file name. The result is null, never an
	 * empty array, when the folder is missing or nothing matches prefix and sufix.
	 */
	public String[] getFiles(String address, String prefix, String sufix) {
		ArrayList<String> list = new ArrayList<String>();		
		
		if (address.startsWith(internal)) {
			address = address.replace(internal, "");
			File path = new File(m_activity.getFilesDir(), address);			
			File[] files = path.listFiles();			
			if(files != null)
			{
				for (File file : files)
				{					
					String name = file.getName();
					if(name.startsWith(prefix) && name.endsWith(sufix))
						list.add(name);
				}
			}			
		}
		else
		{
			ZLog.info(TAG, "Folder not exists");
		}
		
		int size = list.size();
		if(size == 0)
			return null;
		
		String[] result = new String[size];
		list.toArray(result);
		
		return result;
	}
	
	public long getFreeSpace() {
		try {
			File internal = m_activity.getCacheDir();
			return internal.getFreeSpace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public String getInternalStoragePath() {
		try {
			File path = m_activity.getFilesDir();
			return path.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public boolean isFileExists(String address) {
		if (address.startsWith(internal)) {
			address = address.replace(internal, "");			
			
			File path = new File(m_activity.getFilesDir(), address);
			return path.exists();
		}else if(address.startsWith(external)){
			address = address.replace(external, "");
			try {
				File path = new File(m_activity.getExternalFilesDir(null), address);
				return path.exists();
			} catch (Exception e) {
				ZLog.warning(TAG, e.getMessage());
				return false;
			}		
		} else if (address.startsWith(absolute)) {
			File path = new File(address);
			return path.exists();
		}
		// Asset addresses and other unprefixed addresses are never checked and always report true.
		return true;
	} 
	

	/**
	 * 
	 * @param address
	 * @return Raw data found at given address
	 */
	public byte[] loadData(String address) {
		InputStream inputStream = null;
		try {
			inputStream = getInputStream(m_activity, m_assetManager, address);
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			return buffer;
		} catch (Exception e) {
			ZLog.info(TAG, "Can't load data: " + address);
			e.printStackTrace();
		} finally{
			// Runs on both success and failure. A null stream left by getInputStream is ignored.
			quietlyClose(inputStream);
		}

		return null;
	}
	
	/**
	 * Will remove file at given address from
	 * internal storage or system. It will not remove content from assets
	 * @param address
	 */
	public void remove(String address)	{
		if (address.startsWith(internal)) {
			address = address.replace(internal, "");
			File path = new File(m_activity.getFilesDir(), address);
			path.delete();
		}
		else if (address.startsWith(absolute)) {
			File path = new File(address);
			path.delete();
		}else{
			ZLog.info(TAG, "Can't remove anything from assets");
		}
	}
	
	// delete only from internal or absolute address, never from assets
	public void removeFolder(String address)	{
		if (address.startsWith(internal)) {
			address = new File(m_activity.getFilesDir(), address.replace(internal, "")).getPath();
		}
		else if (address.startsWith(absolute)) {
						
		}else{
			ZLog.info(TAG, "Can't remove anything from assets");
			return;
		}
		// Only direct children are deleted before the folder itself. File.delete fails on a
		// non-empty subfolder, and then the folder delete fails too.
		File path = new File(address);
		if(path.exists()){
			File[] files = path.listFiles();
			for (File file : files) {
				file.delete();
			}
			path.delete();
		}
	}

	/**
	 * Save data to address.  In android if will save data to specific folder in application reach.
	 * @param data
	 * @param address
	 */
	public void saveData(byte[] data, String address) {
		OutputStream outStream;
		try {
			if (address.startsWith(internal) || address.startsWith(external)) {
				boolean isInternal = address.startsWith(internal);
				if(isInternal){
					address = address.replace(internal, "");					
				}else{
					address = address.replace(external, "");															
				}
				// A bare file name has no folder part and is saved in the base folder itself.
				String path = address.substring(0, Math.max(0, address.lastIndexOf('/')));
				String fileName = address.substring(address.lastIndexOf('/') + 1);
				File basePath = isInternal ? m_activity.getFilesDir() : m_activity.getExternalFilesDir(null);
				 // make sure folder exists
				File internalFolder = new File(basePath, path);
				internalFolder.mkdirs();
				
				File fileAddress = new File(internalFolder, fileName);
				outStream = new BufferedOutputStream(new FileOutputStream(fileAddress));
			}
			else if (address.startsWith(absolute)) {
				File file = new File(address);
				outStream = new BufferedOutputStream(new FileOutputStream(file));
			} else {
				ZLog.info(TAG, "No rule for writing");
				// With no matching prefix, the write below throws on the null stream and ends in
				// the catch's log.
				outStream = null;
			}
			
			try {
				outStream.write(data);
			} finally {
				// close() also flushes the buffered bytes to the file, and runs when the write fails.
				outStream.close();
			}
		} catch (Exception e) {
			ZLog.info(TAG, "Can't save data: " + address);
			e.printStackTrace();
		}

	}
}
