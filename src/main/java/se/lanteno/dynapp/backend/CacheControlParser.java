package se.lanteno.dynapp.backend;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.json.JSONObject;

/**
 * Works out how long a response may be cached from its Cache-Control headers and the request's
 * "cache" config. The config uses the header's names ("max-age", "stale-while-revalidate",
 * "stale-if-error", in seconds) and takes priority over the headers.
 */
public final class CacheControlParser {

	private CacheControlParser() {
	}

	public static CacheControl parse(Header[] headers, JSONObject cacheConfig) {
		CacheControl control = new CacheControl();
		if (headers != null) {
			for (Header header : headers) {
				if (!"Cache-Control".equalsIgnoreCase(header.getName())) {
					continue;
				}
				for (HeaderElement element : header.getElements()) {
					String name = element.getName().toLowerCase();
					if ("no-store".equals(name) || "no-cache".equals(name)) {
						control.noStore = true;
					} else if ("max-age".equals(name)) {
						control.maxAge = toSeconds(element.getValue());
					} else if ("stale-while-revalidate".equals(name)) {
						control.staleWhileRevalidate = toSeconds(element.getValue());
					} else if ("stale-if-error".equals(name)) {
						control.staleIfError = toSeconds(element.getValue());
					}
				}
			}
		}
		if (cacheConfig != null) {
			if (cacheConfig.has("max-age")) {
				control.maxAge = cacheConfig.optInt("max-age", 0);
				control.noStore = false;
			}
			control.staleWhileRevalidate = cacheConfig.optInt("stale-while-revalidate", control.staleWhileRevalidate);
			control.staleIfError = cacheConfig.optInt("stale-if-error", control.staleIfError);
		}
		return control;
	}

	private static int toSeconds(String value) {
		try {
			return value != null ? Math.max(0, Integer.parseInt(value.trim())) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static class CacheControl {
		private boolean noStore;
		private int maxAge;
		private int staleWhileRevalidate;
		private int staleIfError;

		public boolean isCacheable() {
			return !noStore && (maxAge > 0 || staleWhileRevalidate > 0 || staleIfError > 0);
		}

		public int getMaxAge() {
			return maxAge;
		}

		public int getStaleWhileRevalidate() {
			return staleWhileRevalidate;
		}

		public int getStaleIfError() {
			return staleIfError;
		}
	}
}
