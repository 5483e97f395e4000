// Stand-in for the host platform's GzipUtils: decodes Base64 gzip text.
package kd.bos.service.metadata.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

public final class GzipUtils {
	private GzipUtils() {
	}

	/** Base64-decodes, gunzips and decodes the bytes with the charset; null stays null. */
	public static String uncompress(String base64Gzip, String charset) {
		if (base64Gzip == null) {
			return null;
		}
		try (GZIPInputStream in = new GZIPInputStream(
				new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64Gzip)))) {
			return new String(in.readAllBytes(), charset);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
