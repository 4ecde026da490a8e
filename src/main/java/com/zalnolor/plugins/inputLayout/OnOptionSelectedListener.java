package com.zalnolor.plugins.inputLayout;

/**
 * Told when the input layout sends a text or voice message or an option (camera, album) is
 * chosen. The callback, where given, takes the data the option produced.
 */
public interface OnOptionSelectedListener {

	void onOptionSelected(int action, Object object, DataCallback callback);

	interface DataCallback {
		void transferData(Object data);
	}
}
