package com.ixtaren.stubserver;

/** The replacement server's answers for one area of the app; see StubServer. */
class ShopArea
{
	static void register(StubServer server)
	{
	}
}
