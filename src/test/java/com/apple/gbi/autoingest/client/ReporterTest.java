package com.apple.gbi.autoingest.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.apple.gbi.autoingest.util.AutoIngestClientUtil;

/**
 * Runs Reporter as a user does, in a JVM of its own, for the jobs that need no server.
 */
public class ReporterTest {
	static final String USAGE = "Use getHelp to get the guidelines about Reporter tool usage. Command: java -jar Reporter.jar p=PROPERTY_FILE_NAME.properties m=robot.xml|normal(optional) APP_NAME.getHelp\n";
	static final String NO_APP_URL = "Please enter a valid application name in the command or service endpoint/key in the property file.";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** What one run of Reporter printed, and its exit status. */
	record Run(int status, String output) {
	}

	/** The start of a command that runs this JVM's java on the test classpath, with the JVM options. */
	static List<String> java(List<String> jvmOptions) {
		List<String> command = new ArrayList<>();
		command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		command.addAll(jvmOptions);
		command.addAll(List.of("-cp", System.getProperty("java.class.path")));
		return command;
	}

	/** Runs Reporter with the working folder dir, the JVM options and the arguments. */
	static Run reporter(File dir, List<String> jvmOptions, String... args) throws Exception {
		List<String> command = java(jvmOptions);
		command.add(Reporter.class.getName());
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		return new Run(process.waitFor(), output);
	}

	/** A port on this machine that nothing listens on. */
	static int closedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** JVM settings that keep the network check on this machine: its proxy is a closed local port. */
	static List<String> offline() throws IOException {
		return List.of("-Dhttps.proxyHost=localhost", "-Dhttps.proxyPort=" + closedPort());
	}

	private Run reporter(String... args) throws Exception {
		return reporter(folder.getRoot(), offline(), args);
	}

	private void properties(String text) throws IOException {
		Files.writeString(folder.getRoot().toPath().resolve("client.properties"), text);
	}

	@Test
	public void printsUsageWithoutAnApplicationMethod() throws Exception {
		assertEquals(new Run(0, USAGE), reporter());
		assertEquals(new Run(0, USAGE), reporter("Help"));
		assertEquals(new Run(0, USAGE), reporter("p=client.properties"));
	}

	@Test
	public void printsTheBuiltVersion() throws Exception {
		String version = System.getProperty("reporter.version") + "\n";
		assertEquals(new Run(0, version), reporter("getVersion"));
		properties("UserId=user\n");
		assertEquals(new Run(0, version), reporter("p=client.properties", "getVersion"));
	}

	@Test
	public void rejectsWrongInputBeforeAnyNetworkUse() throws Exception {
		assertEquals(new Run(1, "Properties file not specified. Use format p=PropertiesFile.\n"), reporter("Sales.getHelp"));
		assertEquals(new Run(1, "Cannot find properties file. Make sure it resides in the same directory.\n"),
				reporter("p=client.properties", "Sales.getHelp"));
		properties("Sales$Url=http://localhost/\n");
		assertEquals(new Run(1, "Cannot read properties file. Check the file format and try again.\n"),
				reporter("p=client.properties", "Sales.getHelp"));
		properties("UserId=user\n");
		assertEquals(new Run(1, "Application and method name are incorrectly specified. Use format ApplicationName.MethodName. For example, Sales.getHelp.\n"),
				reporter("p=client.properties", "getHelp"));
		assertEquals(new Run(1, NO_APP_URL + "\n"), reporter("p=client.properties", "Sales.getHelp"));
		assertEquals(new Run(1, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<Error>\n  <Code>109</Code>\n  <Message>"
				+ NO_APP_URL + "</Message>\n</Error>\n"), reporter("p=client.properties", "m=Robot.xml", "Sales.getHelp"));
	}

	@Test
	public void findsAnOutputModeWithItsExtension() {
		assertTrue(AutoIngestClientUtil.isOutputModeInCommandline("[p=client.properties, m=Normal.txt, Sales.getHelp]"));
	}
}
