/*
 * Downloads a URL on an AsyncTask worker thread into the file path given as the second argument,
 * publishing percent progress after each chunk of up to 1024 bytes. Subclasses override onFinish
 * and onError, which are called on the worker thread rather than the UI thread. doInBackground
 * returns null on every path.
 */
package com.ixtaren.android.util;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadFile extends AsyncTask<String, Integer, String> {
	
	private String url;
	private String tempFileFolder;

	public String getUrl() {
		return url;
	}

	public String getTempFileFolder() {
		return tempFileFolder;
	}
	
	public DownloadFile(String url, String tempFileFolder) {
		this.url = url;
		this.tempFileFolder = tempFileFolder;
	}
	
	public void start() {
		execute(url, tempFileFolder);
	}

	/**
	 * params[0] is the URL and params[1] the output file path, in the order start() passes them.
	 */
	@Override
	protected String doInBackground(String... params) {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet get = new HttpGet(params[0]);
			HttpResponse response = httpclient.execute(get);
			HttpEntity entity = response.getEntity();
			long lengthOfFile = entity.getContentLength();
			try (InputStream input = entity.getContent(); OutputStream output = new FileOutputStream(params[1])) {
				byte data[] = new byte[1024];

				long total = 0;
				int count;
				while ((count = input.read(data)) > 0) {
					// Progress is bytes so far over the Content-Length: 2048 of 8192 bytes gives
					// 25.
					total += count;
					// publishing the progress....
					publishProgress((int) (total * 100 / lengthOfFile));
					output.write(data, 0, count);
				}
			}

			// Runs after try-with-resources has closed both streams.
			onFinish();
		} catch (Exception e) {
			e.printStackTrace();
			// An exception from the request, the read or the write ends here and goes to onError
			// instead of onFinish.
			onError(e);
		}
		return null;
	}
	
	protected void onFinish() {
		
	}
	
	protected void onError(Exception e) {
		
	}
}
