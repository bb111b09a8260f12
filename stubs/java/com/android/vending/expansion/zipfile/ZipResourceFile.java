/*
 * Replacement for the APK expansion zip library's zip reader (see APKExpansionSupport): gives the
 * file descriptor, offset and length of an entry stored uncompressed, which a media player can read
 * in place. commons-compress reads the zip's directory.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ZipResourceFile
{
	private static class ZipEntryRO
	{
		File file;
		long offset;
		long length;
	}

	private final Map<String, ZipEntryRO> entries = new HashMap<String, ZipEntryRO>();

	public ZipResourceFile(String zipFileName) throws IOException
	{
		addPatchFile(zipFileName);
	}

	void addPatchFile(String zipFileName) throws IOException
	{
		File file = new File(zipFileName);
		try (ZipFile zip = ZipFile.builder().setFile(file).get())
		{
			for (ZipArchiveEntry entry : Collections.list(zip.getEntries()))
			{
				if (entry.getMethod() != ZipArchiveEntry.STORED)
				{
					entries.remove(entry.getName());
					continue;
				}
				ZipEntryRO entryRO = new ZipEntryRO();
				entryRO.file = file;
				entryRO.offset = entry.getDataOffset();
				entryRO.length = entry.getSize();
				entries.put(entry.getName(), entryRO);
			}
		}
	}

	/**
	 * Gives null for an entry that is missing or compressed.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath)
	{
		ZipEntryRO entry = entries.get(assetPath);
		if (entry == null)
		{
			return null;
		}
		try
		{
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(pfd, entry.offset, entry.length);
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
