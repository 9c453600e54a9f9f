/*
 * Command-line helpers for an ingest client that turn arguments and a properties file into a web
 * service URL and an output style, and that print results or errors. Output style is worked out
 * from the command line or from the `MODE` property. It is then passed to each error path, and
 * `showErrorMessage` prints text or an XML error block before ending the process with the given
 * exit code. Responses come back either as text lines or as a downloaded file.
 */
package com.apple.gbi.autoingest.util;

import com.apple.gbi.autoingest.common.AutoIngestConstant;
import com.apple.gbi.autoingest.connecthelper.GetVersionHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class AutoIngestClientUtil implements AutoIngestConstant {

	@SuppressWarnings("unchecked")
	public static URL getWebserviceURLConnection(Properties clientProperties, String appName, String outputStyle) throws Exception {

		// Copying into a case-insensitive `TreeMap` lets the app name match its URL property key
		// whatever the case of either.
		Map<String, String> propMap = new HashMap(clientProperties);
		Map<String, String> propUpdatedMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		propUpdatedMap.putAll(propMap);

		String webserviceURL = propUpdatedMap.get(appName + AutoIngestConstant.URL);
		// `showErrorMessage` calls `System.exit`, so the `URL` below is only built from a present,
		// non-empty value.
		if (!propUpdatedMap.containsKey(appName + AutoIngestConstant.URL)) {
			showErrorMessage(URL_EXCEPTION,"109",EX_STATUS_FAILURE,outputStyle);
		} else if (StringUtils.isEmpty(webserviceURL)) {
			showErrorMessage(URL_EXCEPTION,"109",EX_STATUS_FAILURE,outputStyle);
		}

		return new URL(webserviceURL);
	}

	public boolean isNumeric(String str) {
		// Accepts an optional leading minus and an optional fraction with at least one digit:
		// "-12.5" and "7" match, while "1." and ".5" do not.
		return str.matches("-?\\d+(\\.\\d+)?");
	}

	public static String getPath(String pathName) {
		// Normalises to a leading and trailing slash, so "data" becomes "/data/", and creates the
		// directory tree if it is missing.
		pathName = pathName.startsWith("/") ? pathName : "/" + pathName;
		pathName = pathName.endsWith("/") ? pathName : pathName + "/";
		File directory = new File(pathName);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		return pathName;
	}

	public static String getAppFromRequest(String[] requestInput, String outputStyle)
			throws Exception {
		String appName = null;
		String appNameWithAction = null;

		// The regex runs over the bracketed, comma-joined form of the whole array, and the first
		// match wins; for a match "sales.upload" the app name is "sales".
		String commandInput = Arrays.toString(requestInput);
		Pattern pattern = Pattern.compile(APP_WITH_ACTION_REGEX);
		Matcher matcher = pattern.matcher(commandInput);
		if (matcher.find()) {
			appNameWithAction = matcher.group();
			appName = appNameWithAction.trim().split("\\.")[0];

		} else {
			showErrorMessage(APP_FORMAT,"100",EX_STATUS_FAILURE,outputStyle);
		}
		return appName;
	}

	public static boolean isOutputModeInCommandline(String commandInput) {
		Pattern pattern = Pattern.compile(OUTPUTMODE_REGEX);
		Matcher matcher = pattern.matcher(commandInput);
		if (matcher.find()) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public static String getOutputStyle(Properties clientProperties, String outputStyle) throws Exception {

		Map<String, String> propMap = new HashMap(clientProperties);
		Map<String, String> propUpdatedMap = new TreeMap(
				String.CASE_INSENSITIVE_ORDER);
		propUpdatedMap.putAll(propMap);

		// A missing or empty `MODE` property falls back to "text"; `ROBOT_XML` is mapped to `XML`,
		// and the result is lower-cased for later case-insensitive comparisons.
		String propOutputStyle = StringUtils.isEmpty(propUpdatedMap.get(MODE)) ? "text"
				: propUpdatedMap.get(MODE);
		if (propOutputStyle.equalsIgnoreCase(ROBOT_XML)) {
			propOutputStyle = XML;
		}

		return propOutputStyle.toLowerCase();

	}

	public static void showErrorMessage(String message, String errorCode,
			int exitCode, String outputStyle) {

		// Both branches end the process, so callers never continue after an error.
		if (XML.equalsIgnoreCase(outputStyle)) {
			System.out.println("<?xml version=\"1.0\"" + " encoding=\"UTF-8\" standalone=\"yes\"?>");
			System.out.println("<Error>");
			System.out.println("  <Code>" + errorCode + "</Code>");
			System.out.println("  <Message>" + message + "</Message>");
			System.out.println("</Error>");
			
			System.exit(exitCode);
		} else {
			System.out.println(message);
			System.exit(exitCode);
		}

	}

	public static String getOutputStyleInCommand(String[] args)
			throws Exception {

		Pattern patternOutputMode = Pattern.compile(OUTPUT_MODE_REGEX,
				Pattern.CASE_INSENSITIVE);

		String outputFormat = "";
		String demandOutput = "";
		List<String> otherParameterList = new ArrayList<String>();

		for (String reqArg : args) {
			if (reqArg.contains(EQUALS)) {
				otherParameterList.add(reqArg);
			}
		}

		for (String argument : otherParameterList) {
			Matcher matcher = patternOutputMode.matcher(argument);
			if (matcher.find()) {
				// The value after the first `EQUALS` is kept, and a later matching argument
				// overrides an earlier one; any value containing `ROBOT` selects `XML`, and
				// anything else selects `TEXT`.
				demandOutput = matcher.group().split(EQUALS)[1];
				outputFormat = demandOutput.toLowerCase().contains(ROBOT) ? XML
						: TEXT;
			}
		}

		// An empty string means no output-mode argument was given.
		return outputFormat;
	}

	// Prints the jar version and exits when every argument is a known option and the action is getVersion.
	@SuppressWarnings("resource")
	public static void getVersion(String[] requestInput) throws Exception {

		int argLength = requestInput.length;
		Pattern propertiesPattern = Pattern.compile(
				PROPERTIES_REGEX,
				Pattern.CASE_INSENSITIVE);
		Pattern modePattern = Pattern.compile(OUTPUT_MODE_REGEX,
				Pattern.CASE_INSENSITIVE);
		Pattern pattern = Pattern.compile(GET_VERSION,
				Pattern.CASE_INSENSITIVE);

		boolean isActionIsGetVersion = false;
		int counter = 0;
		// Each argument is counted at most once, by the first category it matches, so `counter`
		// equals the argument count only when every argument is recognised.
		for (String argString : requestInput) {
			Matcher propertiesMatcher = propertiesPattern.matcher(argString);
			Matcher modeMatcher = modePattern.matcher(argString);
			Matcher matcher = pattern.matcher(argString);
			if (propertiesMatcher.find()) {
				counter++;
			} else if (modeMatcher.find()) {
				counter++;
			} else if (matcher.find()) {
				counter++;
				isActionIsGetVersion = true;
			} else if (argString.contains(EQUALS)) {
				counter++;
			}

		}

		if (counter == argLength && isActionIsGetVersion) {
			System.out.println(new GetVersionHelper().getJarVersion());
			System.exit(0);
		}

	}

	public static void getFile(HttpURLConnection conn) throws IOException {
		String filename = conn.getHeaderField("filename");
		if (filename != null) {
			// `getName` keeps only the last path element, so a header "a/b/report.csv" writes
			// "report.csv" into the working directory.
			filename = new File(filename).getName();
		}
		int byteread = 0;
		try (BufferedInputStream bufIn = new BufferedInputStream(
				conn.getInputStream());
				BufferedOutputStream bufOut = new BufferedOutputStream(
						new FileOutputStream(filename))) {
			byte[] buffer = new byte[4096];
			while ((byteread = bufIn.read(buffer)) != -1) {
				bufOut.write(buffer, 0, byteread);
			}
			bufOut.flush();
		}
	}

	public static String convertIntoString(BufferedReader bufferedReader)
			throws IOException {
		String inputLine;
		StringBuilder response = new StringBuilder();

		// Each line is echoed to standard output while being collected; line breaks are dropped
		// from the returned string, and the reader is closed afterwards.
		while ((inputLine = bufferedReader.readLine()) != null) {
			System.out.println(inputLine);
			response.append(inputLine);
		}

		bufferedReader.close();

		return response.toString();
	}
}
