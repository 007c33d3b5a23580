/*
 * Sends HTTP requests through ApplicationHttpClient and turns each text response into an object of
 * the requested class with a Simple XML serializer. Each request method hands a successful
 * response to a new thread for parsing, then reports the parsed object or the error to a
 * ResourceParserHandler. All requests started by the instance share one cancel flag. It is tested
 * before parsing starts, after parsing ends and before an error is reported, so once set it
 * silences every pending and later callback.
 */
package com.ixtaren.android.util;

import android.content.Context;

import com.ixtaren.android.youtube.YouTubeVideoList;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.stream.HyphenStyle;

public class ResourceParser {
	/**
	 * Never reset, so a cancelled parser stays silent for good and a new instance is needed.
	 */
	private boolean mCancel = false;
	/**
	 * Used by the three general request methods; getYoutubeVideos builds a separate one.
	 */
	private final Serializer mSerializer;
	 
	/**
	 * HyphenStyle matches camelCase names against hyphenated XML names; viewCount and
	 * favoriteCount are mapped to themselves, so those two attributes are matched exactly as
	 * written.
	 */
	public ResourceParser() {
		// create HyphenStyle 
        HyphenStyle style = new HyphenStyle();
        // set style for special case
        style.setAttribute("viewCount", "viewCount");
        style.setAttribute("favoriteCount", "favoriteCount");
        // create the simple-framework serializer 
        mSerializer = new Persister(new Format(style));
	}
	
	public void cancel() {
		mCancel = true;
	}
	
	/**
	 * Network failures reach the handler on the thread that runs the response callback, while
	 * parse results and parse errors reach it on the worker thread, so a handler must switch to
	 * the UI thread itself before it touches views.
	 */
	public void getResourcePost(String url, RequestParams params, final Class<? extends Object> type, final ResourceParserHandler handler) {
		ApplicationHttpClient.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
				if (!mCancel) {
					handler.onFailure(e);
				}
			}
			@Override
			public void onSuccess(final String response) {
				if (!mCancel) {
					Thread thread = new Thread() {
						@Override
						public void run() {
							try {
								Object obj = mSerializer.read(type, response);
								// Checked again because cancel may be called while the read is
								// still running.
								if (!mCancel) {
									handler.onSuccess(obj);
								}
							} catch (Exception e) {
								e.printStackTrace();
								if (!mCancel) {
									handler.onFailure(e);
								}
							}
						}
					};
					thread.start();
				}
			}					
		});
	}
	
	/**
	 * Same flow as getResourcePost, but the params go out with a GET.
	 */
	public void getResource(String url, RequestParams params, final Class<? extends Object> type, final ResourceParserHandler handler) {
		ApplicationHttpClient.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
				if (!mCancel) {
					handler.onFailure(e);
				}
			}
			@Override
			public void onSuccess(final String response) {
				if (!mCancel) {
					Thread thread = new Thread() {
						@Override
						public void run() {
							try {
								Object obj = mSerializer.read(type, response);
								if (!mCancel) {
									handler.onSuccess(obj);
								}
							} catch (Exception e) {
								e.printStackTrace();
								if (!mCancel) {
									handler.onFailure(e);
								}
							}
						}
					};
					thread.start();
				}
			}					
		});
	}
	
	/**
	 * Same as the other GET overload, with a Context also passed to the client call.
	 */
	public void getResource(Context ctx, String url, RequestParams params, final Class<? extends Object> type, final ResourceParserHandler handler) {
		ApplicationHttpClient.get(ctx, url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
				if (!mCancel) {
					handler.onFailure(e);
				}
			}
			@Override
			public void onSuccess(final String response) {
				if (!mCancel) {
					Thread thread = new Thread() {
						@Override
						public void run() {
							try {
								Object obj = mSerializer.read(type, response);
								if (!mCancel) {
									handler.onSuccess(obj);
								}							
							} catch (Exception e) {
								e.printStackTrace();
								if (!mCancel) {
									handler.onFailure(e);
								}
							}
						}
					};
					thread.start();
				}
			}					
		});
	}
	
	/**
	 * Builds its own serializer with the same attribute rules and sends the request through
	 * ApplicationHttpClient's client, which keeps the handler until its answer is delivered. The
	 * result is always parsed as YouTubeVideoList.
	 */
	public void getYoutubeVideos(Integer pageIndex, Integer pagePerRequest, String author, final ResourceParserHandler handler) {		
		// create HyphenStyle 
        HyphenStyle style = new HyphenStyle();
        // set style for special case       
        style.setAttribute("viewCount", "viewCount");
        style.setAttribute("favoriteCount", "favoriteCount");
        // create the simple-framework serializer
        final Serializer youTubeSerializer = new Persister(new Format(style));
		

		// prepare the request params
		RequestParams params = new RequestParams();
		// pageIndex and pagePerRequest must be non-null, or toString throws before any request
		// goes out.
		params.put("author", author);
		params.put("start-index", pageIndex.toString());		
		params.put("max-results", pagePerRequest.toString());
		params.put("v", "2");
		params.put("format", "6");
		
		// The feed address comes from the youtube.url system property, with a built-in default
		// when that property is unset.
		ApplicationHttpClient.getFromExternal(System.getProperty("youtube.url", "http://gdata.youtube.com/feeds/api/videos/"), params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
				if (!mCancel) {
					handler.onFailure(e);
				}
			}
			@Override
			public void onSuccess(final String response) {
				if (!mCancel) {
					Thread thread = new Thread() {
						@Override
						public void run() {
							try {
								Object obj = youTubeSerializer.read(YouTubeVideoList.class, response);
								if (!mCancel) {
									handler.onSuccess(obj);
								}
							} catch (Exception e) {
								e.printStackTrace();
								if (!mCancel) {
									handler.onFailure(e);
								}
							}
						}
					};
					thread.start();
				}
			}					
		});
	}
	
	/**
	 * The object passed to onSuccess is an instance of the class given with the request, and the
	 * caller must cast it.
	 */
	public interface ResourceParserHandler {
		public void onSuccess(Object obj);
		public void onFailure(Throwable e);
	}
}
