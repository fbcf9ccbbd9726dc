// A small stand-in for an outside library (a request security filter) that cannot be had, written from this project's calls.
package com.adventnet.iam.security;

/**
 * One file uploaded with a multipart request: its file name and bytes.
 */
public class UploadedFileItem {

	final String fileName;
	final byte[] content;

	public UploadedFileItem(String fileName, byte[] content) {
		this.fileName = fileName;
		this.content = content;
	}
}
