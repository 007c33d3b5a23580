package com.ixtaren.android.productlocator;

/**
 * The speech service's application key. The real key is not part of the project: a placeholder.
 */
public class SpeechKitInfo
{
	public static final byte[] SpeechKitApplicationKey = new byte[64];
}
