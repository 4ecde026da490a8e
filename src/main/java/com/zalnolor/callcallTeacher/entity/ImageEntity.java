/*
 * Describes one image by its orientation, upload path and local path.
 */
package com.zalnolor.callcallTeacher.entity;

public class ImageEntity{
	
	  /**
	   * All three fields start as empty strings rather than null, so an unset field reads as
	   * empty; a setter can still store null.
	   */
	  String orientation = "";
	  String uploadPath = "";
	  String localPath = "";

	  public String getOrientation() {
	   return orientation;
	  }

	  public void setOrientation(String orientation) {
	   this.orientation = orientation;
	  }

	  public String getUploadPath() {
	   return uploadPath;
	  }

	  public void setUploadPath(String uploadPath) {
	   this.uploadPath = uploadPath;
	  }

	  public String getLocalPath() {
	   return localPath;
	  }

	  public void setLocalPath(String localPath) {
	   this.localPath = localPath;
	  }

}
