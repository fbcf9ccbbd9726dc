// A small stand-in for an outside library (a request security filter) that cannot be had, written from this project's calls.
package com.adventnet.iam.security;

/**
 * Data a request imports from a URL parameter, offered as an uploaded file.
 */
public class URLObject {

	private final UploadedFileItem importedData;

	public URLObject(UploadedFileItem importedData) {
		this.importedData = importedData;
	}

	public Object getImportedDataAsFile() {
		return importedData;
	}
}
