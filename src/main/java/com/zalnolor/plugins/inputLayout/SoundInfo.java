package com.zalnolor.plugins.inputLayout;

/**
 * A recorded voice message: the local file, the path it has on the server once uploaded, and
 * its length in seconds.
 */
public class SoundInfo {
	private String filePath = "";
	private String uploadPath;
	private int recordTime;

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setUploadPath(String uploadPath) {
		this.uploadPath = uploadPath;
	}

	public String getUploadPath() {
		return uploadPath;
	}

	public void setRecordTime(int recordTime) {
		this.recordTime = recordTime;
	}

	public int getRecordTime() {
		return recordTime;
	}
}
