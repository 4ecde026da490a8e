package com.zalnolor.callcallTeacher.httpInterface;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Reads an API answer into its result class. A body that is empty or not JSON (an error page
 * from a proxy, say) reads as statusCode -1, the code of a failed request, so the handler still
 * answers its caller.
 */
final class ResponseParser {
	private ResponseParser() {
	}

	static <T> T parse(String body, Class<T> resClass) {
		Gson gson = new Gson();
		try {
			T res = gson.fromJson(body, resClass);
			if (res != null) {
				return res;
			}
		} catch (JsonParseException e) {
			// read as a failed request below
		}
		return gson.fromJson("{\"statusCode\":-1}", resClass);
	}
}
