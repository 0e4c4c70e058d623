/*
 * Turns a "data:" URI string into a validated export holding raw bytes, a lowercase MIME type and
 * a matching file extension. The static parse method is the only way to build one. It checks the
 * overall length and header, maps the MIME type to an extension from a fixed list, and vets the
 * header parameters. It then decodes the body as base64 or as percent-encoded text, rejecting
 * empty results or results over MAX_BYTES.
 */
package com.bravaza.engineering;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

public final class DataExport {
	public static final int MAX_BYTES = 8 * 1024 * 1024;
	public final byte[] bytes;
	public final String mime;
	public final String extension;
	private DataExport(byte[] bytes, String mime, String extension) {this.bytes = bytes;this.mime = mime;this.extension = extension;}
	public static DataExport parse(String value) {
		// The limit allows a fully percent-encoded body, which takes three characters per byte
		// ("%XX"), plus 512 characters for the header.
		if (value == null || !value.startsWith("data:") || value.length() > MAX_BYTES * 3 + 512) throw new IllegalArgumentException("Invalid or oversized export");
		int comma = value.indexOf(',');
		// Since the prefix check passed, a comma below index 5 can only mean indexOf returned -1,
		// so there is no comma.
		if (comma < 5 || comma > 256) throw new IllegalArgumentException("Invalid header");
		// The -1 limit keeps trailing empty pieces, so "data:text/plain;," yields an empty
		// parameter that later fails the encoding check.
		String[] parts = value.substring(5, comma).split(";", -1);
		String mime = parts[0].toLowerCase(Locale.ROOT);
		String extension;
		switch (mime) {case "application/pdf": extension = "pdf"; break; case "text/plain": extension = "txt"; break; case "text/csv": extension = "csv"; break; case "application/json": extension = "json"; break; case "image/png": extension = "png"; break; case "image/jpeg": extension = "jpg"; break; default: throw new IllegalArgumentException("Unsupported document type");}
		boolean base64 = false;
		// Only a trailing "base64" flag and UTF-8 / US-ASCII charsets are accepted.
		for (int index = 1; index < parts.length; index++) {
			// "base64" counts only as the last parameter; in "base64;charset=utf-8" it falls
			// through and is rejected as an unsupported encoding.
			if ("base64".equalsIgnoreCase(parts[index]) && index == parts.length - 1) base64 = true;
			else if (!"charset=utf-8".equalsIgnoreCase(parts[index]) && !"charset=us-ascii".equalsIgnoreCase(parts[index])) throw new IllegalArgumentException("Unsupported encoding");
		}
		byte[] bytes;
		String body = value.substring(comma + 1);
		if (base64) {
			// Four base64 characters encode three bytes, so the cap is 8388608 * 4 / 3 = 11184810,
			// plus 2 of slack.
			if (body.length() > (MAX_BYTES * 4 / 3) + 2) throw new IllegalArgumentException("Export too large");
			bytes = Base64.getDecoder().decode(body);
		} else {
			// Percent-encoded body: decode %XX escapes, encode other characters as UTF-8.
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			int index = 0;
			while (index < body.length()) {
				if (body.charAt(index) == '%') {
					// An escape needs two more characters, so a trailing "%4" is rejected.
					if (index + 2 >= body.length()) throw new IllegalArgumentException("Invalid escape");
					int high = Character.digit(body.charAt(index + 1), 16), low = Character.digit(body.charAt(index + 2), 16);
					if (high < 0 || low < 0) throw new IllegalArgumentException("Invalid escape");
					// For example, "%41" gives high 4 and low 1, which writes 0x41.
					output.write((high << 4) | low);
					index += 3;
				} else {
					// codePointAt reads a surrogate pair as one code point, so a four-byte UTF-8
					// character advances the index by two chars.
					int cp = body.codePointAt(index);
					byte[] encoded = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
					output.write(encoded, 0, encoded.length);
					index += Character.charCount(cp);
				}
				// Checking inside the loop stops the buffer from growing far past the limit.
				if (output.size() > MAX_BYTES) throw new IllegalArgumentException("Export too large");
			}
			bytes = output.toByteArray();
		}
		// This check also covers the base64 path and an empty body.
		if (bytes.length > MAX_BYTES || bytes.length == 0) throw new IllegalArgumentException("Empty or oversized export");
		return new DataExport(bytes, mime, extension);
	}
}
