/*
 * Stand-in for SwimContent's native core (libSwimContent, not here): a Robolectric shadow of
 * SwimContent's JNI methods that plays the core's part through SwimContent's own JAVA methods. It
 * fetches the configuration, a list of remote file names one a line, from domain/cfgName, and a file
 * from domain/name into JAVAGetSaveFileDir(); the delegate's callbacks are delivered from JNIDoWork,
 * which SwimContent's worker polls.
 */
package com.talbedor.swimcore;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.talbedor.swimcontent.SwimContent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(SwimContent.class)
public class ShadowSwimContent
{
	private static final int RESPOND_DATA = 1;
	private static final int RESPOND_ERROR = 2;
	private static final int RESPOND_END = 3;

	@ForType(SwimContent.class)
	interface SwimContentReflector
	{
		void JAVADoSendRequest(int aRequestId, String URL, String HTTPMethod, String[] HTTPHeaders, String HTTPBody);
		void JAVAIsInitialized(boolean success);
		void JAVAUpdateFileDownloadProgress(String aName, float aProgress);
		void JAVAFileDownloadFinished(String aName, int errorCode);
		void JAVARemoveDir(String aName);
		String JAVAGetSaveFileDir();
		String JAVAGetSaveDir();
	}

	/** One request under way: the configuration (name null) or a file */
	private static class Request
	{
		final String name;
		final ByteArrayOutputStream configuration = new ByteArrayOutputStream();
		File partFile;
		OutputStream out;
		boolean failed = false;

		Request(String name)
		{
			this.name = name;
		}
	}

	@RealObject
	private SwimContent realSwimContent;

	private String domain = "";
	private volatile boolean ready = false;
	private final Set<String> remoteFiles = ConcurrentHashMap.newKeySet();
	private final Map<Integer, Request> requests = new ConcurrentHashMap<Integer, Request>();
	private final AtomicInteger nextRequestId = new AtomicInteger(1);
	private final Queue<Runnable> callbacks = new ConcurrentLinkedQueue<Runnable>();

	private SwimContentReflector java()
	{
		return reflector(SwimContentReflector.class, realSwimContent);
	}

	@Implementation
	protected void JNIAlloc()
	{
	}

	@Implementation
	protected void JNISetDebugLevel(int aDebugLevel)
	{
	}

	@Implementation
	protected void JNISetConfiguration(String domain, String cfgName, String appId, String appVersion, String release, boolean forceRefresh)
	{
		this.domain = domain;
		ready = false;
		send(cfgName, new Request(null));
	}

	@Implementation
	protected boolean JNIIsReadyToUse()
	{
		return ready;
	}

	@Implementation
	protected boolean JNIGetRemoteFile(final String aName, boolean force)
	{
		if (!ready || isDownloading(aName))
		{
			return false;
		}
		if (!force && localFile(aName).exists())
		{
			callbacks.add(() -> java().JAVAFileDownloadFinished(aName, SwimContent.SwimContentErrorCodeNone));
			return true;
		}
		callbacks.add(() -> java().JAVAUpdateFileDownloadProgress(aName, 0.0f));
		send(aName, new Request(aName));
		return true;
	}

	private void send(String path, Request request)
	{
		int requestId = nextRequestId.getAndIncrement();
		requests.put(requestId, request);
		java().JAVADoSendRequest(requestId, domain + "/" + path, "GET", new String[0], "");
	}

	@Implementation
	protected synchronized boolean JNIRequestRespond(int aRequestId, int aRespondType, int aResponseCode, byte[] aData, int aDataSize)
	{
		Request request = requests.get(aRequestId);
		if (request == null)
		{
			return false;
		}
		if (aRespondType == RESPOND_DATA)
		{
			return receive(request, aResponseCode, aData, aDataSize);
		}
		if (aRespondType == RESPOND_ERROR)
		{
			request.failed = true;
			return true;
		}
		if (aRespondType == RESPOND_END)
		{
			requests.remove(aRequestId);
			finish(request, aResponseCode);
		}
		return true;
	}

	private boolean receive(Request request, int aResponseCode, byte[] aData, int aDataSize)
	{
		if (request.name == null)
		{
			request.configuration.write(aData, 0, aDataSize);
			return true;
		}
		if (aResponseCode != 200)
		{
			// An error page is not the file.
			return true;
		}
		try
		{
			if (request.out == null)
			{
				openPartFile(request);
			}
			request.out.write(aData, 0, aDataSize);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/** The file's data goes to a ".part" file beside it until the download has finished. */
	private void openPartFile(Request request) throws IOException
	{
		request.partFile = new File(localFile(request.name).getPath() + ".part");
		request.out = new FileOutputStream(request.partFile);
	}

	private void finish(final Request request, int aResponseCode)
	{
		boolean success = !request.failed && aResponseCode == 200;
		if (request.name == null)
		{
			if (success)
			{
				remoteFiles.clear();
				for (String line : new String(request.configuration.toByteArray(), StandardCharsets.UTF_8).split("\n"))
				{
					if (!line.trim().isEmpty())
					{
						remoteFiles.add(line.trim());
					}
				}
				ready = true;
			}
			callbacks.add(() -> java().JAVAIsInitialized(success));
			return;
		}
		int errorCode = request.failed ? SwimContent.SwimContentErrorCodeConnection
			: aResponseCode != 200 ? SwimContent.SwimContentErrorCodeFile : SwimContent.SwimContentErrorCodeNone;
		File file = localFile(request.name);
		try
		{
			if (request.out == null && errorCode == SwimContent.SwimContentErrorCodeNone)
			{
				// An empty body is an empty file.
				openPartFile(request);
			}
			if (request.out != null)
			{
				request.out.close();
			}
		}
		catch (IOException e)
		{
			errorCode = SwimContent.SwimContentErrorCodeFile;
		}
		if (errorCode == SwimContent.SwimContentErrorCodeNone)
		{
			file.delete();
			if (!request.partFile.renameTo(file))
			{
				errorCode = SwimContent.SwimContentErrorCodeFile;
			}
		}
		else if (request.partFile != null)
		{
			request.partFile.delete();
		}
		final int finishedCode = errorCode;
		if (finishedCode == SwimContent.SwimContentErrorCodeNone)
		{
			callbacks.add(() -> java().JAVAUpdateFileDownloadProgress(request.name, 1.0f));
		}
		callbacks.add(() -> java().JAVAFileDownloadFinished(request.name, finishedCode));
	}

	@Implementation
	protected void JNIDoWork()
	{
		Runnable callback;
		while ((callback = callbacks.poll()) != null)
		{
			callback.run();
		}
	}

	private boolean isDownloading(String aName)
	{
		for (Request request : requests.values())
		{
			if (aName.equals(request.name))
			{
				return true;
			}
		}
		return false;
	}

	private File localFile(String aName)
	{
		return new File(java().JAVAGetSaveFileDir(), aName);
	}

	@Implementation
	protected int JNIGetFileStatus(String aName)
	{
		if (isDownloading(aName))
		{
			return SwimContent.SwimFileStatusDownloading;
		}
		boolean local = localFile(aName).isFile();
		boolean remote = remoteFiles.contains(aName);
		if (local && remote)
		{
			return SwimContent.SwimFileStatusLocalRemote;
		}
		if (local)
		{
			return SwimContent.SwimFileStatusLocal;
		}
		return remote ? SwimContent.SwimFileStatusRemote : SwimContent.SwimFileStatusUnknown;
	}

	@Implementation
	protected String JNIGetLocalFilePath(String aName)
	{
		File file = localFile(aName);
		return file.isFile() ? file.getAbsolutePath() : "";
	}

	@Implementation
	protected boolean JNIIsDirectoryEmpty(String aName)
	{
		String[] entries = new File(java().JAVAGetSaveDir(), aName).list();
		return entries == null || entries.length == 0;
	}

	/**
	 * Drops the downloads of aName under way; their later answers are refused.
	 */
	@Implementation
	protected synchronized boolean JNIClearWorkingState(String aName)
	{
		for (Map.Entry<Integer, Request> entry : requests.entrySet())
		{
			Request request = entry.getValue();
			if (aName.equals(request.name) && requests.remove(entry.getKey()) != null && request.partFile != null)
			{
				request.partFile.delete();
			}
		}
		return true;
	}

	/**
	 * Deletes the downloaded files that the configuration no longer lists, or all of them.
	 */
	@Implementation
	protected boolean JNICleanDiskFiles(boolean forceAll)
	{
		File[] files = new File(java().JAVAGetSaveFileDir()).listFiles();
		boolean cleaned = true;
		if (files != null)
		{
			for (File file : files)
			{
				if (forceAll || !remoteFiles.contains(file.getName()))
				{
					cleaned &= file.delete();
				}
			}
		}
		return cleaned;
	}

	@Implementation
	protected boolean JNIRemoveDirectory(String aName)
	{
		java().JAVARemoveDir(aName);
		return !new File(java().JAVAGetSaveDir(), aName).exists();
	}
}
