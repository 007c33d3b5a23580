// Part of the replacement server (StubServer): stands for the server of the indoor map library's
// store map bundles.
package com.ixtaren.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Store map bundles: ProductLocator/getMap?store_code= answers a zip of the store's folder under
 * stubs/data/maps (project.xml and the floor images at the zip's root), built on request; a store
 * without a folder gets 404.
 */
class MapArea
{
	static void register(StubServer server)
	{
		server.route("/backend/ProductLocator/getMap", (ex, params) -> {
			String code = params.get("store_code");
			File dir = server.data("maps/" + code);
			if (code == null || !code.matches("\\d+") || !dir.isDirectory())
			{
				StubServer.send(ex, 404, "text/plain", "no map for store " + code);
				return;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes))
			{
				add(zip, dir, "");
			}
			StubServer.send(ex, 200, "application/zip", bytes.toByteArray());
		});
	}

	private static void add(ZipOutputStream zip, File dir, String prefix) throws Exception
	{
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File file : files)
		{
			if (file.isDirectory())
			{
				add(zip, file, prefix + file.getName() + "/");
				continue;
			}
			zip.putNextEntry(new ZipEntry(prefix + file.getName()));
			zip.write(Files.readAllBytes(file.toPath()));
			zip.closeEntry();
		}
	}
}
