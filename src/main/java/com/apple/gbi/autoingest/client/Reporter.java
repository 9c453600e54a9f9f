package com.apple.gbi.autoingest.client;

import com.apple.gbi.autoingest.common.AutoIngestConstant;
import com.apple.gbi.autoingest.connecthelper.ConnectivityHelper;
import com.apple.gbi.autoingest.connecthelper.GetVersionHelper;
import com.apple.gbi.autoingest.connecthelper.NetworkConnectivity;
import com.apple.gbi.autoingest.util.AutoIngestClientUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Command-line client that sends the properties file, the command arguments and the jar version to
 * a server as one JSON request. It then prints or saves the response. State is held in static
 * fields shared across the steps of one run.
 */
public class Reporter implements AutoIngestConstant {
	static String outputStyle = "";
	/**
	 * Accumulated by isDebugAction, which main calls once per run.
	 */
	static int counter = 0;
	static boolean isDebug = false;
	static boolean networkCheck = false;	
	static NetworkConnectivity netConnectivity = null;
	private static String queryString = null;
	
	public static void main(String[] args) {	

		Matcher m = null;
		GetVersionHelper getVersionHelper = new GetVersionHelper();
		
		try {
			// Get the actual jar file version
			String version = getVersionHelper.getJarVersion();
			
			// If no option, help, or getVersion are specified, display usage message.
			if (args.length < 1) {
				
				System.out.println(USE_GET_HELP_ACTION);
				System.exit(0);
			
			} else if (args.length == 1) {

				if (args[0].equalsIgnoreCase(HELP_ACTION)) {
				// display usage message. 
					System.out.println(USE_GET_HELP_ACTION);
							
				} else if (args[0].equalsIgnoreCase(GET_VERSION_ACTION)) {
					// Display jar file version. 
					System.out.println(version);
					
				} else {
					
					// find() is not anchored at the start, so any argument ending in
					// p=Name.properties matches, in any letter case.
					Pattern p = Pattern.compile(PROPERTIES_REGEX, Pattern.CASE_INSENSITIVE);
					m = p.matcher(args[0]);
					
					if (m.find()) {
					// Only a properties file was given without an application method: display usage message.
						
						System.out.println(USE_GET_HELP_ACTION);
						
					} else {
						
						AutoIngestClientUtil.showErrorMessage(PROPERTY_NOT_IN_CMD, "103", EX_STATUS_FAILURE, outputStyle);
						
					}
				}
				
				System.exit(0);
		
			} else if (args.length > 1) {
						
				String propertiesName = handleAndValidateArg(args);
				
				// Read the properties file
				Properties clientProperties = readProperties(propertiesName);
				
				if (!clientProperties.isEmpty()){
					
					// Exit if Properties file has special characters.
					checkForCorruptProperties(clientProperties);
				}
				
				// Get the output style from the command or properties file.
				if (StringUtils.isEmpty(outputStyle)) {
					
					// A style given on the command line, read in handleAndValidateArg, takes
					// precedence; the properties file is consulted only when none was given.
					outputStyle = AutoIngestClientUtil.getOutputStyle(clientProperties, outputStyle);
					
				}
					
				AutoIngestClientUtil.getVersion(args);
				
				// Get the application name form the command argument
				String appName = AutoIngestClientUtil.getAppFromRequest(args, outputStyle);
				
				if (StringUtils.isEmpty(appName)) {
					
					AutoIngestClientUtil.showErrorMessage(APP_FORMAT, "100", EX_STATUS_FAILURE, outputStyle);
					
				}
				
				// Build querystring to send to server.
				queryString = buildQueryString(args, clientProperties, version);
				
				if (isDebugAction(args, appName)) {
					
					// Debug runs only when every argument is either an option containing "=" or
					// the debug call, so extra words fall back to the usage text. For example,
					// p=a.properties Sales.debug gives counter 2 against 2 arguments.
					if (args.length != counter) {
						
						// Display help message.
						System.out.println(USE_GET_HELP_ACTION);
						System.exit(0);
						
					}
					
					// Start debug mode to get the system properties and network communication to a server.
					showDebug(appName, clientProperties);
					System.exit(0);
				} 
				
				// This method will manage the HTTP communication.
				serviceCommunication(queryString, clientProperties, appName);
			
			} 
			
		} catch (Exception e) {
			
			// Only the exception message is printed.
			System.out.println(e.getMessage());

		}
	}
	
	@SuppressWarnings("unused")
	private static Properties readProperties(String propertiesFileKeyWithValue) throws FileNotFoundException, IOException {
		
		// Takes the text after the first "=", e.g. p=client.properties gives client.properties.
		String propertiesFile = propertiesFileKeyWithValue.split(EQUALS)[1];
		File currentDirectory = new File(".");
		Properties clientProperties = new Properties();
		
		try {
			
			String filePath = currentDirectory.getCanonicalPath();	
			String propFile = filePath + "/" + propertiesFile;
			
			// ".properties" is 11 characters, so the length check requires at least one character
			// before the extension.
			boolean isPropFile = (propertiesFile.toLowerCase().endsWith(".properties") && propertiesFile.length() > 11);
			boolean exists = new File(propFile).exists();
			
			if (isPropFile && exists) {
				
				try (FileInputStream propInput = new FileInputStream(propFile)) {
					clientProperties.load(propInput);
				}
				
			} else {
				
				throw new FileNotFoundException (PROPERTY_FILE_MISSING_MESSAGE);
			}
		
		} catch (FileNotFoundException fe) {
			
			AutoIngestClientUtil.showErrorMessage(PROPERTY_FILE_MISSING_MESSAGE, "104", EX_STATUS_FAILURE, outputStyle);
			
		} catch (IOException e) {
			
			AutoIngestClientUtil.showErrorMessage(PROPERTY_FILE_FORMAT_ISSUE, "105", EX_STATUS_FAILURE, outputStyle);
				
		}
		
		return clientProperties;
	}
	
    /** 
     * checkForCorruptProperties.  Method to ensure no special characters in the property keys.
     * If no special characters in the keys, continue.
     * 
     * @param clientProperties The loaded client properties.
     */
	private static void checkForCorruptProperties(Properties clientProperties) {
		
		Set<Object> propertiesKeySet = clientProperties.keySet();
		
		if (null == propertiesKeySet || propertiesKeySet.isEmpty()) {
			
			// Show error to the user.
			AutoIngestClientUtil.showErrorMessage(PROPERTY_FILE_FORMAT_ISSUE, "105", EX_STATUS_FAILURE, outputStyle);
			
		}
		
		// "*" also accepts an empty key.
		Pattern p = Pattern.compile(CONTEXT_PROPERTIES);
		Matcher m = null;

		for (Object input : propertiesKeySet) {
			
			m = p.matcher((String)input);
			
			if (!m.find()) {
				
				// Show error
				AutoIngestClientUtil.showErrorMessage(PROPERTY_FILE_FORMAT_ISSUE, "105", EX_STATUS_FAILURE, outputStyle);
			}
		}
		
	}
	
	private static String handleAndValidateArg(String[] args) throws Exception {
		
		boolean isPropertiesArg = false;
		Matcher m = null;
		
		String commandInput = Arrays.toString(args);
		
		// Arrays.toString joins all arguments into "[a, b]", so one "=" anywhere across them
		// satisfies this check.
		if (!commandInput.matches(ARG_STRUCTURE_REGEX)) {
			
			throw new Exception(INVALID_REQUEST_FORMAT);
		}

		Pattern p = Pattern.compile(PROPERTIES_REGEX, Pattern.CASE_INSENSITIVE);
		
		outputStyle = AutoIngestClientUtil.getOutputStyleInCommand(args);
		
		for (String argument : args) {
			
			m = p.matcher(argument);
			
			if (m.find()) {
				
				isPropertiesArg = true;
				break;
			}
		}
		
		if (!isPropertiesArg) {
			
			AutoIngestClientUtil.showErrorMessage(PROPERTY_NOT_IN_CMD, "103", EX_STATUS_FAILURE, outputStyle);
		}
		
		// Returns the match of the last argument tested. Because the loop breaks on the first
		// properties argument, this is that argument's full text, such as p=client.properties.
		return m.group();
		
	}
	
	private static String buildQueryString(String[] input, Properties clientProperties, String version) throws Exception {
		
		// Create a new StringBuilder to append inputString.  Used mainly for final output.
		StringBuilder inputString = new StringBuilder();
		
		// Create the command array string version.  
		String createInput = Arrays.toString(input);
		
		// Collapse empty entries in the command string with a regular expression.
		// Prepare the input string (array) to be sent to the server.
		createInput = createInput.replaceAll(",\\s,,\\s", ",");
		createInput = createInput.replaceAll(",,\\s", ",");
		
		// Encode the command argument. 
		String commandArgsArray = URLEncoder.encode(createInput, "UTF-8");
		
		
		// Keys that passed checkForCorruptProperties hold only word characters, dots and hyphens,
		// which URLEncoder leaves unchanged. The encoded key therefore still finds its value in
		// the getProperty lookup below.
		JSONObject jsonObject = new JSONObject();
		
		// Put the client properties and the command options to the jsonObject
		for(Enumeration<Object> e = clientProperties.keys(); e.hasMoreElements();) {
			
			// Get the key from the properties file.
			String key = URLEncoder.encode(e.nextElement().toString(), "UTF-8");
			// Get the value from the properties file.
			String value = (clientProperties.getProperty(key) != null) ?  URLEncoder.encode(clientProperties.getProperty(key), "UTF-8") : "";
			// Put them into the JSONObject. 
			jsonObject.put(key.toLowerCase(), value);
			
		}
		
		// Written after the property loop, so a properties key named version is replaced by the
		// jar version. JSON keys are lower-cased, so queryInput cannot collide with a property.
		jsonObject.put(VERSION, version);
		// Put the commandArgsArray to the jsonObject.
		jsonObject.put(QUERY_INPUT, commandArgsArray);
		
		// Start creating the querySting. 
		inputString.append(JSON_REQUEST);
		// The body is jsonRequest= followed by the raw JSON text. Only the values inside it are
		// URL-encoded.
		inputString.append(EQUALS);
		// Put the jsonObject to string + append to a string.
		inputString.append(jsonObject.toString());
		

		return inputString.toString();		
	}
	
	
	// This method will handle the HTTP communication
	private static String serviceCommunication(String queryString, Properties clientProperties, String appName) {
		
		String response = "";
		
		HttpURLConnection con = null;
		BufferedReader in = null;

		try {


			// Start network connectivity check.
			checkNetworkAvailability();
			
			// Create a HttpURLConnection object.
			con = ConnectivityHelper.getConnection(clientProperties, appName, outputStyle, isDebug, networkCheck);
			
			// The connection must be configured for POST with output enabled before
			// getOutputStream is called.
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			con.setDoOutput (true);
			
			OutputStream wr = new DataOutputStream  (con.getOutputStream ());
		    // getBytes() uses the platform default charset.
		    wr.write(queryString.getBytes());
		    
		    wr.flush ();
			wr.close ();
		    
			// Reading the response code completes the request, so the body must be fully written
			// and closed before this.
			int responseCode = con.getResponseCode();
			
			if (responseCode == HttpURLConnection.HTTP_OK) {
				
				// A filename header marks a file download; otherwise the body is text to display.
				String fileName = con.getHeaderField("filename");
				
				if (null != fileName) {
					
					AutoIngestClientUtil.getFile(con);
					System.out.println(con.getHeaderField("downloadMsg"));
					
				} else {
					
					in = new BufferedReader(new InputStreamReader(con.getInputStream()));
					
					// This method will handle the output messages. 
					response = AutoIngestClientUtil.convertIntoString(in);
				}// end filename else.
					
			} else {
				
				// Check for exit code and error message
				if (null == con.getHeaderField("EXITCODE") && (null == con.getHeaderField("ERRORMSG"))) {
					
					// A non-200 response with neither header is treated as a connection failure.
					// The ConnectException catch below then runs validateConnection.
					throw new ConnectException();
				}
				
				// Without ERRORMSG, the message comes from the error stream body instead of a
				// header.
				if (null == con.getHeaderField("ERRORMSG")) {
					
					in = new BufferedReader(new InputStreamReader(con.getErrorStream()));
					// This method will handle the output messages. 
					response = AutoIngestClientUtil.convertIntoString(in);
				
				} else {
					
					System.out.println(con.getHeaderField("ERRORMSG"));
				}
				
				// When ERRORMSG is present but EXITCODE is absent, Integer.valueOf(null) throws
				// NumberFormatException. That is handled by the RuntimeException catch, which
				// exits with 1.
				Integer exitCode = Integer.valueOf(con.getHeaderField("EXITCODE"));
				
				System.exit(exitCode);
			
			} 
			// To stop displaying the netConnectivity object
			netConnectivity.setExecutionMode(false);
				
		} catch (RuntimeException runException) { 
			//Catch all runtime exception
			
			// Display an exception message.
			System.out.println(runException.getMessage());
			System.exit(EX_STATUS_FAILURE);
			
		} catch (ConnectException exception) {
			// Catch Connection Exception.
			
			// This method will validate the connection status and create an error message based on the result.
			validateConnection(clientProperties, appName);
			
		} catch (MalformedURLException exception) {
			// Catch the MalformedURLException
			
			// This method will validate the connection status and create an error message based on the result.
			validateConnection(clientProperties, appName);
		
		} catch (UnknownHostException e) {
			// Catch UnknownHostException
			
			validateConnection(clientProperties, appName);
			
		} catch (FileNotFoundException fe) {
		
			// Reached from file saving in getFile. It must stay before the IOException catch
			// because it is a subclass.
			AutoIngestClientUtil.showErrorMessage(NO_SPACE_NO_WRITE, "112", EX_STATUS_FAILURE, outputStyle);
			
		} catch (IOException exception) {
			// Catch IOException
			
			validateConnection(clientProperties, appName);
			
		} catch (Exception exception) {
			//Catch all exception
			AutoIngestClientUtil.showErrorMessage(NO_SPACE_NO_WRITE, "112", EX_STATUS_FAILURE, outputStyle);
			
		} finally {
			
			// Disconnect connection.
		    if (con != null) {
		    	
		    	con.disconnect();
		        con = null;
		    }
		}
		
		return response;
	}//END METHOD
	
	private static void showDebug(String appName, Properties clientProperties) throws Exception {
		
		try {
			// Set before getConnectionStatus so the helper runs in debug mode. validateConnection
			// later resets it to false and sets networkCheck.
			isDebug = true;
			
			// Set the system properties.
			String jvmVersion = System.getProperty("java.vendor") + " " + System.getProperty("java.version");
			String osName = System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
			
			System.out.println("System Properties");
			System.out.println(" Java: " + jvmVersion);
			System.out.println(" OS: " + osName);
			
			System.out.println("\nTrying to connect to " + appName + "...");
			
			boolean connectionStatus = ConnectivityHelper.getConnectionStatus(clientProperties, appName, outputStyle, isDebug, networkCheck);
			
			if (connectionStatus) {
			
				System.out.println("Closing connection...");	
				
			} else {
				
				System.out.println("Not Connected.");
			}
			
		} catch (ConnectException exception) {
			
			validateConnection(clientProperties, appName);
			
		} catch (MalformedURLException exception) {
			validateConnection(clientProperties, appName);
			
		} catch (UnknownHostException e) {
			validateConnection(clientProperties, appName);
			
		} catch (IOException exception) {
			
			validateConnection(clientProperties, appName);
			
		} catch (Exception exception) {
			System.out.println("An error occurred:");
			exception.printStackTrace();
			
		} finally {
			
			System.out.println("Done.");
		}
		
	}
	
	// This method will check if the user specified the debug method in the command.
	private static boolean isDebugAction(String[] requestInput, String appName) throws Exception {
		
		// appName is inserted into the pattern unescaped, so the "." matches any character. The
		// pattern is anchored only at the end, so Sales.debug matches for appName Sales,
		// case-insensitively.
		boolean debugAction = false;
		
		// Go through each word in commandInput and check which one is correct.
		Pattern debugPattern = Pattern.compile(appName + "." + DEBUG_ACTION + "$", Pattern.CASE_INSENSITIVE);
		
		for (String argString : requestInput) {
			
			Matcher debugMatcher = debugPattern.matcher(argString);
			
			if (debugMatcher.find()) {
				
				debugAction = true;
				// Counter to get number of options specified.
				counter++;
			} else if (argString.contains(EQUALS)) {
				
				// Counter to get number of options specified.
				counter++;
			}
		}
		
		return debugAction;
	}
	
	/**
	 * Probes the network again so a failed call is reported as either no network or an unreachable
	 * application.
	 */
	private static void validateConnection(Properties clientProperties, String appName) {
		
		try {
	
			networkCheck = true;
			isDebug = false;
			
			// Create a HTTP connection and get results to check if network is available.  If connected, connection status
			// will be true.  If network is not available, connection status will be false.
			boolean connectionStatus = ConnectivityHelper.getConnectionStatus(clientProperties, appName, outputStyle, isDebug, networkCheck);
			
			if (connectionStatus) {
				
				// Network is available but could not connect to application.
				AutoIngestClientUtil.showErrorMessage(CONNECTION_FAILURE_MALFORMED_URL, "111", EX_STATUS_FAILURE, outputStyle);
				
			} else {
				
				// Network is not available.
				AutoIngestClientUtil.showErrorMessage(CONNECTION_FAILURE, "110", EX_STATUS_FAILURE, outputStyle);	
			}
			
		} catch(Exception e) {
			
			// Network is not available.
			AutoIngestClientUtil.showErrorMessage(CONNECTION_FAILURE, "110", EX_STATUS_FAILURE, outputStyle);
		}

	}
	
	private static void checkNetworkAvailability() {
		
		netConnectivity = new NetworkConnectivity(outputStyle);
		// Created anew on each call so it uses the outputStyle in effect at that point. The static
		// reference lets serviceCommunication switch its execution mode off once a response has
		// been handled.
		netConnectivity.start();
	}

}
