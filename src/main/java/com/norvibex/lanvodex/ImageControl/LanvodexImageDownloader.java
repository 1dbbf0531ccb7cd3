/*
 * Loads images for Picasso: it tries the local image cache under the id and then under the id's
 * hash code, downloads http(s) ids directly and saves them as PNG, and fetches all other ids as
 * message bodies through the session. For a message id, load builds an ImageCacheNetDelegate that
 * opens an output file, then runs the network task on the calling thread. The delegate's callbacks
 * write received chunks into that file and record a BitMapHolder (file plus status code) in
 * temporaryContainer, keyed by the id's hash code. load then removes that holder and turns its
 * status into a ResponseException, a stream response for "lrg_" ids, or a decoded bitmap.
 */
package com.norvibex.lanvodex.ImageControl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.RVNetClient;
import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.StorageControl.STORAGE_TYPES;
import com.norvibex.lanvodex.StorageControl.StorageManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.squareup.picasso.Downloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LanvodexImageDownloader implements Downloader{

	static ExecutorService imageDownloadExecutor = Executors.newScheduledThreadPool(4);
	/**
	 * Carries each message fetch's outcome from the delegate callbacks to load, keyed by the id
	 * string's hashCode. Soft references let the collector drop a holder under memory pressure;
	 * load then finds no holder and returns null.
	 */
	private ConcurrentHashMap<Integer, SoftReference<BitMapHolder>> temporaryContainer = new 
			ConcurrentHashMap<Integer, SoftReference<BitMapHolder>>();
	static RVLog logger = new RVLog("ImageCache");

	/**
	 * Both timeouts are in milliseconds, so connecting and each read may wait up to 27 seconds
	 * before throwing.
	 */
	protected HttpURLConnection openConnection(Uri path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(path.toString())
				.openConnection();
		connection.setConnectTimeout(27000);
		connection.setReadTimeout(27000);
		return connection;
	}

	/**
	 * Returns null instead of throwing on any failure: a status of 300 or more, an exception, or a
	 * stream that BitmapFactory cannot decode. With isOnlyCache the Cache-Control header asks for
	 * a cached response only, with the largest int max-age; load always passes false.
	 */
	private Bitmap downloadFbImage(Uri uri,boolean isOnlyCache) {

		HttpURLConnection urlConnection = null;
		Bitmap bitmap = null;

		try{
			urlConnection = openConnection(uri);
			urlConnection.setUseCaches(true);
			if (isOnlyCache) {
				urlConnection.setRequestProperty("Cache-Control", "only-if-cached,max-age=" + (Integer.MAX_VALUE));
			}
			if (urlConnection.getResponseCode() >= 300) {
				urlConnection.disconnect();
			} else {
				InputStream in = urlConnection.getInputStream();
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
					urlConnection.disconnect();
				}
			}

		} catch (Exception e){
			if(urlConnection!=null){
				urlConnection.disconnect();
			}
		}
		return bitmap;
	}

	/**
	 * Cache hits are returned with the cached flag true and fetched results with false. An http(s)
	 * download that yields no bitmap or cannot be saved throws ResponseException with code 502.
	 */
	@Override
	public Response load(Uri imageId, int networkPolicy) throws IOException {

		final String imgId;
		Response resp = null;
		Bitmap decodedBitmap = null;

		if (imageId == null) {
			resp = null;
		} else {
			imgId = imageId.toString();

			decodedBitmap = ImageCache.getInstance().getImageFromLocalStorage(imgId);

			if (decodedBitmap == null) {
				// The fallback name is the decimal hashCode, the same name the http branch saves
				// under, so an id whose hashCode is -12345 is found as "-12345".
				decodedBitmap = ImageCache.getInstance().getImageFromLocalStorage("" + imgId.hashCode());
			}

			if (decodedBitmap != null) {
				resp = new Response(decodedBitmap, true);
			} else {
				if (imgId.startsWith("http") || imgId.startsWith("https")) {
					decodedBitmap = downloadFbImage(imageId, false);
					if(decodedBitmap==null){
						throw new ResponseException("Bitmap was null ", 502);
					}
					File file = new File(ImageCache.InternalFileCachePath, ""
							+ imgId.hashCode());

					try {
						FileOutputStream fout = new FileOutputStream(file);
						// PNG is lossless, so Bitmap.compress ignores the quality of 90 here.
						decodedBitmap.compress(Bitmap.CompressFormat.PNG, 90, fout);
						fout.flush();
						fout.close();
					} catch (IOException e) {
						throw new ResponseException(" CF >> Error while trying to save the FB images ", 502);
					}
					resp = new Response(decodedBitmap, false);
				} else { // Message images are fetched through the session here.
					ImageCacheNetDelegate imageCacheNetDelegate;
					// The delegate constructor creates and opens the target file, so an
					// IOException there propagates out of load.
					imageCacheNetDelegate = new ImageCacheNetDelegate(imgId, ImageCache.getInstance().getInternalStorageDir(imgId));

					SessionManagerRequest smr = new SessionManagerRequest();
					// Only ids with the "lrg_" prefix get a retry limit of 2.
					if(imgId.startsWith("lrg_")){
						smr.setRetryLimit(2);
					}
					smr.setEndpoint("get_body");
					smr.setContentType((MessageHeader.CONTENT_TYPES.IMAGE));
					smr.setSocketTimeout(SessionManager.MESSAGE_FETCH_TIMEOUT);
					smr.setDelegate(imageCacheNetDelegate);
					smr.addQueryArg("message_id", imgId);
					smr.addQueryArg("Rv_session_key", "");
					smr.setScanMode(1);
					smr.setMeAsSyncRequest(true);  
					// Renames the worker thread after the id, for example "Img : lrg_42", and
					// leaves that name set after load returns.
					Thread.currentThread().setName("Img : "+imgId);

					// When the session state is not 2, the file the delegate already opened is
					// closed and deleted before throwing, so no empty file is left behind.
					if(SessionManager.getInstance().getCurrentSessionState() != 2){
						imageCacheNetDelegate.fout.close();
						imageCacheNetDelegate.bitmapFile.delete();
						throw new ResponseException(" We do not have a valid session ", 502);
					}
					
					Runnable task = RVNetClient.getInstance().createNetworkRunnableTask(smr);
					task.run();

					// Stores a holder with status 200 for this id, unless a callback already
					// stored one, and closes the output file.
					if (!temporaryContainer.containsKey(imgId.hashCode())) {
						imageCacheNetDelegate.cleanupAfterDownload(smr, HttpURLConnection.HTTP_OK);
					}
					// Removing the entry means a later load of the same id cannot pick up this
					// stale result.
					SoftReference<BitMapHolder> bmHolderSR = temporaryContainer.remove(imageId.toString().hashCode());

					if (bmHolderSR != null && bmHolderSR.get() != null) {
						BitMapHolder bmHolder = bmHolderSR.get();
						decodedBitmap = null;
						
						// Status mapping: 301 to 499 throws 501, except 404 which throws 502;
						// above 500 throws 502; 500 and anything up to 300 read the file.
						// Examples: 403 gives 501, 404 gives 502, 503 gives 502, 200 reads the
						// file.
						if(bmHolder.getStatusCode()<500 && bmHolder.getStatusCode()>300)
						{
							int errorCode = 501;
							if(bmHolder.getStatusCode()==HttpURLConnection.HTTP_NOT_FOUND)
								errorCode=502;

							throw new ResponseException("Executed by other ", errorCode);
						}
						else if(bmHolder.getStatusCode()>500) // 500 will be handled below.
						{
							throw new ResponseException("Executed by other ", 502);
						}
						else
						{
							File file = bmHolder.getBitmapFilePath();
							
							if(file!=null && file.exists())
							{
								try{
									// "lrg_" ids get an open stream and the file length for
									// Picasso to decode. Other ids are decoded here. Any exception
									// is swallowed and leads to a null response.
									if(imgId.startsWith("lrg_"))
									{
										int length = (int)file.length();
										InputStream stream = new FileInputStream(file);
										return new Response(stream, false, length);
									}
									else
									{
										decodedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath()); 
									}
								}catch(Exception e){}
							}
							
							if(decodedBitmap==null)
							{
								resp = null;
							}
							else
							{
								resp = new Response(decodedBitmap, false);
							}
							
						}
					}
				}
			}
		}
		return resp;
	}

	/**
	 * Drops every pending holder, so results not yet taken by load are lost.
	 */
	public void shutdown() {
		if (temporaryContainer != null) {
			temporaryContainer.clear();
		}
	}

	/**
	 * Owns one output file per request. didReceiveChunk appends to it. cleanupAfterDownload or
	 * didFailWithError records the holder and closes the stream.
	 */
	private class ImageCacheNetDelegate implements RVNetClientDelegate {

		public WeakReference<SessionManagerRequest> smrRef;
		FileOutputStream fout = null;
		public String url;
		File bitmapFile;
		private int statusCode;

		public ImageCacheNetDelegate(String url, File bitmapFileArg)
				throws IOException {
			this.url = url;
			this.bitmapFile = bitmapFileArg;
			// createNewFile does nothing if the file already exists, and FileOutputStream
			// truncates it, so a refetch overwrites old content.
			this.bitmapFile.createNewFile();
			fout = new FileOutputStream(bitmapFile);
		}

		@Override
		public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest smr,
				int code, String responseStr) {
			cleanupAfterDownload(smr, code);
			return null;
		}

		public void cancel() {
			SessionManager.getInstance().cancelRequest(smrRef.get(), false);
		}

		/**
		 * Called from the success callback and, if no holder exists yet, from load with 200. The
		 * key comes from the request's message_id argument, so it matches imgId.hashCode() in
		 * load. Low memory triggers an image cache cleanup first. An OutOfMemoryError triggers the
		 * same cleanup, and other exceptions are ignored; both can leave no holder recorded.
		 */
		public void cleanupAfterDownload(SessionManagerRequest smr,
				int statusCode) {

			try {
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bmOptions.inJustDecodeBounds = false;

				String bmId = (String) smr.getQueryArgs().get("message_id");
				if(Utils.isLowMemory(LanvodexApplication.getContext()))
				{
					StorageManager stManager = StorageManager.getInstance();
					stManager.cleanupCache(STORAGE_TYPES.DATA_TYPE_IMAGE,
							stManager.createDefaultParamsBundle(STORAGE_TYPES.DATA_TYPE_IMAGE));
				}
				BitMapHolder bmHolder = new BitMapHolder(bitmapFile, statusCode);

				temporaryContainer.put(bmId.hashCode(), new SoftReference<BitMapHolder>(
						bmHolder));
				if (fout != null) {
					fout.flush();
					fout.close();
				}
			} 
			catch(OutOfMemoryError e)
			{
				StorageManager stManager = StorageManager.getInstance();
				stManager.cleanupCache(STORAGE_TYPES.DATA_TYPE_IMAGE,
						stManager.createDefaultParamsBundle(STORAGE_TYPES.DATA_TYPE_IMAGE));
			}
			catch (Exception e) {
			}
		}

		@Override
		public void didFailWithError(SessionManagerRequest smr, String errString, int statusCode) {
			try {
				String bmId = (String) smr.getQueryArgs().get("message_id");
				BitMapHolder bmHolder = new BitMapHolder(statusCode);
				temporaryContainer.put(bmId.hashCode(), new SoftReference<BitMapHolder>(bmHolder));
				smr.setCancelled(true);
				if (fout != null) {
					fout.flush();
					fout.close();
				}
			} catch (Exception e) {} 
			finally{
				if(bitmapFile != null)
				{
					bitmapFile.delete();
				}
			}
		}
		
		
		@Override
		public void didReceiveJSONObject(SessionManagerRequest smr,
				JSONObject obj) {
		}

		@Override
		public void didReceiveChunk(SessionManagerRequest smr, int length,
				byte[] chunkBuffer) {
			try {
				if (fout != null)
				{
					fout.write(chunkBuffer, 0, length);
				}
				else if (fout != null)
				{
					fout.close();
					if(bitmapFile != null)
					{
						bitmapFile.delete();
					}
				}
				
			} catch (IOException e) {
				bitmapFile.delete();
			}

		}

		@Override
		public void didSuccessfullyConnect(SessionManagerRequest smr) {}
	}

	/**
	 * bitmapFilePath stays null when the holder is built from a failure.
	 */
	private class BitMapHolder {
		private File bitmapFilePath;
		private int statusCode;

		BitMapHolder(int code) {
			statusCode = code;
		}

		BitMapHolder(File bmFile, int code) {
			bitmapFilePath = bmFile;
			statusCode = code;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public File getBitmapFilePath() {
			return bitmapFilePath;
		}
	}
}
