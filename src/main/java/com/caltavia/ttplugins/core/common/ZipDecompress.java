/*
 * Extracts a ZIP archive into a target directory, creating that directory at construction and each
 * entry's parent folders as entries are read. When setActivity was called and the target path
 * contains a /cache/ segment, unzip first moves the target under the cache directory from
 * mAppInfo. Every entry's canonical path is checked against the target, and the first entry that
 * resolves outside it stops extraction with false.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDecompress
{
	private static final String TAG = ZipDecompress.class.getName();
	private static final String CACHE_DIR = "/cache/";
	
	private String mLocation;
	private final String mZipFile;
	private TTPAppInfo mAppInfo;
	
	public ZipDecompress(String zipFile, String location)
	{
		mZipFile = zipFile;
		mLocation = location;
		dirChecker("");
	}
	
	private void dirChecker(String dir)
	{
		File f = new File(mLocation + dir);
		
		if (!f.isDirectory())
		{
			if (!f.mkdirs())
				Log.v(TAG, "mkdir of : " + dir + " failed!");
		}
	}

	/**
	 * Both paths are resolved canonically, so an entry like ../x counts by where it actually
	 * lands; the separator suffix keeps a sibling such as /data/out2 from matching base /data/out.
	 */
	private boolean isInsideLocation(String name) throws IOException
	{
		String base = new File(mLocation).getCanonicalPath();
		String target = new File(mLocation + name).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	public void setActivity(Activity activity) {
		mAppInfo = new TTPAppInfo(activity);
    }

	public boolean unzip()
	{
		String activity_dir;
		if (mAppInfo != null && mLocation.contains(CACHE_DIR))
		{
			// Keeps the part from the slash after the last /cache/ onward: for /x/cache/maps it
			// yields /maps, giving cacheDir + /maps + /.
			String temp_location = mLocation.substring(mLocation.lastIndexOf(CACHE_DIR) + CACHE_DIR.length() - 1);
			activity_dir = mAppInfo.getCacheDir() + temp_location + (mLocation.charAt(mLocation.length() - 1) != '/' ? "/" : "");
		}
		else // activity was not set or location is outside a cache directory
		{
			activity_dir = mLocation + (mLocation.charAt(mLocation.length() - 1) != '/' ? "/" : "");
		}
		// The rebased, slash-terminated path is what isInsideLocation and every output path below
		// use.
		mLocation = activity_dir;

		try
		{
			FileInputStream fin = new FileInputStream(mZipFile);
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null)
			{
				Log.v("ZipDecompress", "Unzipping " + ze.getName());
				String name = ze.getName();
				if (!isInsideLocation(name))
				{
					throw new IOException("Zip entry outside of target directory: " + name);
				}
				int index = name.lastIndexOf('/');
				// Creates parent folders even when the archive has no separate entry for them.
				if (index > 0)
				{
					dirChecker(name.substring(0, index));
				}

				if(ze.isDirectory())
				{
					dirChecker(ze.getName());
				} 
				else
				{
					FileOutputStream fout = new FileOutputStream(mLocation + ze.getName());

					byte[] buffer = new byte[1024];
					int count = 0;

					while((count = zin.read(buffer, 0, buffer.length)) >= 0)
					{
						fout.write(buffer, 0, count);
					}

					zin.closeEntry();
					fout.close();
				}

			}

			zin.close();
			return true;

		}
		catch(Exception e)
		{
			Log.e("ZipDecompress", "unzip", e);
		}
		return false;
	}

}
