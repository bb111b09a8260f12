/*
 * Replacement for the APK expansion zip library (not served by any registry): finds the app's
 * expansion files in its OBB folder and opens them as one ZipResourceFile.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class APKExpansionSupport
{
	/**
	 * Opens main.<mainVersion>.<package>.obb and, when there is one, patch.<patchVersion>.<package>.obb,
	 * or gives null when neither is there.
	 */
	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException
	{
		String packageName = ctx.getPackageName();
		List<String> paths = new ArrayList<String>();
		if (mainVersion > 0)
		{
			addIfExists(paths, new File(ctx.getObbDir(), "main." + mainVersion + "." + packageName + ".obb"));
		}
		if (patchVersion > 0)
		{
			addIfExists(paths, new File(ctx.getObbDir(), "patch." + patchVersion + "." + packageName + ".obb"));
		}
		if (paths.isEmpty())
		{
			return null;
		}
		return getResourceZipFile(paths.toArray(new String[0]));
	}

	private static void addIfExists(List<String> paths, File file)
	{
		if (file.isFile())
		{
			paths.add(file.getPath());
		}
	}

	/**
	 * Opens the given zip files; an entry of a later file hides one of the same name in an earlier one.
	 */
	public static ZipResourceFile getResourceZipFile(String[] expansionFiles) throws IOException
	{
		ZipResourceFile apkExpansionFile = null;
		for (String expansionFilePath : expansionFiles)
		{
			if (apkExpansionFile == null)
			{
				apkExpansionFile = new ZipResourceFile(expansionFilePath);
			}
			else
			{
				apkExpansionFile.addPatchFile(expansionFilePath);
			}
		}
		return apkExpansionFile;
	}
}
