/*
 * Collects the client's shared constants: property and request parameter keys, action names,
 * user-facing messages, numeric codes and regular expressions for checking command-line options.
 * Classes implement this interface so the constants are in scope without a qualifier, as
 * GetVersionHelper does when it reads VERSION_TEXT_FILE.
 */
package com.apple.gbi.autoingest.common;

public interface AutoIngestConstant {
	public static final String WEB_URL = "WebserviceUrl";
	public static final String BLANK = "";
	public static final String HELP_ACTION = "Help";
	public static final String DEBUG_ACTION = "debug";

	/**
	 * Each application name comes in a capitalised and a lower-case spelling, e.g. Sales and
	 * sales.
	 */
	public static final String SALES = "Sales";
	public static final String SALES1 = "sales";

	public static final String FINANCIAL = "Financial";
	public static final String FINANCIAL1 = "financial";

	public static final String CHARTS = "Charts";
	public static final String CHARTS1 = "charts";

	public static final String GET_VERSION_ACTION = "getVersion";
	public static final String DASH = "-";
	public static final String NEWLINE = "\n";

	public static final String USER_ID = "UserId";
	public static final String PASSWORD = "Password";
	public static final String VERBOSITY = "Verbosity";
	public static final String OUTPUT_STYLE = "OutputStyle";
	public static final String MODE = "Mode";
	public static final String ROBOT_XML = "Robot.xml";
	/**
	 * Concatenation gives m=Robot.xml, so this value follows any change to ROBOT_XML.
	 */
	public static final String XML_OUTPUT_STYLE = "m=" + ROBOT_XML;
	public static final String NORMAL_OUTPUT_STYLE = "m=normal";
	/**
	 * A comma-separated list of style names, not a pattern.
	 */
	public static final String LIST_OF_OUTPUT_STYLE = "text,txt,xml";
	public static final String EQUALS = "=";
	public static final String AMPERSAND = "&";
	public static final String QUERY_INPUT = "queryInput";
	public static final String VERSION = "version";
	public static final String JSON_REQUEST = "jsonRequest";
	public static final String DOWNLOAD_PATH_DIRECTORY = "downloadPath";

	public static final String NO_ARG_MESSAGE = "Please enter all the required parameters.";
	public static final String PROPERTY_NOT_IN_CMD = "Properties file not specified. Use format p=PropertiesFile.";
	public static final String PROPERTY_FILE_MISSING_MESSAGE = "Cannot find properties file. Make sure it resides in the same directory.";
	public static final String INCORRECT_OUTPUT_STYLE = "Invalid output style format.";
	public static final String PROPERTY_FILE_FORMAT_ISSUE = "Cannot read properties file. Check the file format and try again.";
	
	public static final String PROXY_PROPERTIES_PATH = "proxy.properties";
	public static final String APPLE_URL = "https://www.apple.com";
	public static final String CONNECTION_SUCCESS = "Internet connection successfully tested.";
	public static final String ASK_PROXY_FROM_USER_CONNECT_ERROR = "Unable to connect to the Internet.";
	public static final String PROXY_HOST_NAME = "proxyHostName";
	public static final String PROXY_PORT_NAME = "proxyPortName";
	
	public static final String USE_GET_HELP_ACTION = "Use getHelp to get the guidelines about Reporter tool usage. "
			+ "Command: java -jar Reporter.jar p=PROPERTY_FILE_NAME.properties m=robot.xml|normal(optional) APP_NAME.getHelp";
	public static final String APP_FORMAT = "Application and method name are incorrectly specified. Use format ApplicationName.MethodName. For example, Sales.getHelp.";

	public static final String ASK_PROXY_FROM_USER_PROMPT = "Do you use a HTTP(S) proxy to connect to the Internet? (yes/no [yes])";	
	public static final String ENTER_EXISTING_HOST_PORT_MSG = "Please enter a valid proxy host and port.";
	public static final String UNABLE_TO_CONNECT_WITH_PROXY = "Unable to connect to Internet with the proxy. Please check your connectivity.";
	public static final String PROXY_HOST = "HTTP(S) Proxy Host : ";
	public static final String PROXY_PORT = "HTTP(S) Proxy Port : ";
	public static final String INVALID_PROXY_ARGUMENT = "Please enter yes or no.";
	public static final String INVALID_NUMBER_PROXY = "Please enter a numeric values in range [1, 65535].";
	public static final String CONNECTIVITY_TEST_ERROR = "Unknown error occured while testing connectivity.";
	public static final String CONNECT_EXCEPTON_MESSAGE = "Unable to connect to the server.";
	public static final String CONNECTION_FAILURE = "Network is not available. Check connection and try again.";
	public static final String CONNECTION_FAILURE_MALFORMED_URL = "Network is available but cannot connect to application. Check your proxy and firewall settings and try again.";
	public static final String NO_SPACE_NO_WRITE = "Cannot save file. Make sure you have enough space and have write access to the current directory.";
	public static final String GET_SYSTEM_STATUS = "getSystemStatus";
	public static final String GET_HELP = "getHelp";
	public static final String REPORT_WAIT_FOR_DLOAD_MSG = "Please wait while the report is being downloaded....";
	/**
	 * Read from the classpath root by GetVersionHelper.
	 */
	public static final String VERSION_TEXT_FILE = "version.txt";
	
	//Error codes
	public static final int EX_SERVER_CONNECTION_ISSUE = 102;
	public static final int EX_NETWORK_ISSUE = 104;
	public static final int EX_CONNECTIVITY_TEST_ERROR = 107;
	
	public static final String INVALID_REQUEST_FORMAT = "One or more options is incorrectly specified. Use format OptionName=OptionValue. For example, p=MyProperties.properties.";
	/**
	 * Needs at least one character, then an equals sign, then at least one more: p=My.properties
	 * matches, while p= and =x do not.
	 */
	public static final String ARG_STRUCTURE_REGEX = "[\\w\\W]+[=][\\w\\W]+";
	/**
	 * Expects a leading literal bracket before p=, then word characters, the properties suffix and
	 * at least one trailing character, so [p=My.properties] matches but p=My.properties alone does
	 * not.
	 */
	public static final String PROP_REGEX = "[\\[][p][=][\\w]+(.properties)[\\w\\W]+";
	/**
	 * The group alternates .xml, json and txt, and both ends need at least one character, so
	 * [p=a.properties, m=robot.xml] matches while m=robot.xml alone does not.
	 */
	public static final String MODE_REGEX = "[\\W\\w.]+[m|M][=][\\w]+([.]xml|json|txt)[\\w\\W]+";
	/**
	 * Accepts lower-case p only, and a name of letters, digits and underscores:
	 * p=My_Props.properties matches, while P=My.properties and p=my-props.properties do not.
	 */
	public static final String PROPERTIES_REGEX = "[p][=][\\w]+([.]properties)$";
	/**
	 * The name must be followed by ".xml", ".json" or ".txt"; "m=robot.xml" matches.
	 */
	public static final String OUTPUTMODE_REGEX = "[m|M][=][\\w]+[.](xml|json|txt)";
	/**
	 * A word, a dot and a word, e.g. Sales.getHelp; unlike the next pattern it needs no leading
	 * whitespace.
	 */
	public static final String APP_WITH_INCORRECTACTION_REGEX = "[\\w]+([.])[\\w]+";
	/**
	 * Starts with one whitespace character, so as a whole-string match " Sales.getHelp" matches
	 * and "Sales.getHelp" does not.
	 */
	public static final String APP_WITH_ACTION_REGEX = "[\\s][\\w]+([.])[\\w]+";
	/**
	 * Anchored at both ends, so only the exact text getVersion matches.
	 */
	public static final String GET_VERSION = "^getVersion$";
	public static final String URL = "Url";
	public static final String URL_EXCEPTION = "Please enter a valid application name in the command or service endpoint/key in the property file.";
	public static final String URL_MISSING ="Properties file does not contain an endpoint. Add to file and try again.";
	public static final String INVALID_METHOD_MESSAGE = "Invalid method is specified. Call ApplicationName.getHelp for a list of valid methods for the application";

	public static final int EX_STATUS_FAILURE = 1;

	public static final String NORMAL = "normal";
	public static final String ROBOT = "robot";
	public static final String XML = "xml";
	public static final String TEXT = "txt";
	
	/**
	 * Accepts m= or M= followed by exactly normal, normal.txt or robot.xml; m=robot.xml matches
	 * but m=robot.json does not.
	 */
	public static final String OUTPUT_MODE_REGEX = "[m|M][=]((normal[.]txt)|(robot[.]xml)|normal)$";
	/**
	 * Allows only letters, digits, underscores, dots and hyphens anywhere in the string, e.g.
	 * api-v2.key passes and a/b fails.
	 */
	public static final String CONTEXT_PROPERTIES = "^[\\w\\.\\-]*$";	
}
