/*
 * Reads version.txt from the classpath root and returns the trimmed text after the first equals
 * sign of its last line, e.g. a last line key = abc gives abc.
 */
package com.apple.gbi.autoingest.connecthelper;

import com.apple.gbi.autoingest.common.AutoIngestConstant;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GetVersionHelper implements AutoIngestConstant {
	/**
	 * Fetches the jar version
	 * 
	 * @return String
	 */
	public String getJarVersion() throws Exception {
		String line = "";
		String currentVersion = "";
		BufferedReader reader = null;
		String clientJarVersion = "";
		String[] parts;

		try {
			InputStream inputStream = getClass().getResourceAsStream(
					"/" + VERSION_TEXT_FILE);
			if (null == inputStream) {
				// Thrown before a reader exists, so the finally block has nothing to close.
				throw new Exception("Version file is not available");
			}
			reader = new BufferedReader(new InputStreamReader(inputStream));
			while ((line = reader.readLine()) != null) {
				currentVersion = line;
			}
			// A last line without an equals sign leaves parts with one element, so parts[1] throws
			// ArrayIndexOutOfBoundsException, which the IOException handlers do not catch; with
			// a=b=c only b is returned.
			parts = currentVersion.split("=");
			clientJarVersion = parts[1].trim();
			inputStream.close();
		} catch (FileNotFoundException ie) {
			throw ie;
		} catch (IOException ie) {
			throw ie;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioe) {
					throw ioe;
				}
			}
		}
		return clientJarVersion;
	}
}
