package com.apple.gbi.autoingest.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.apple.gbi.autoingest.client.ReporterTest.Run;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Reporter as a user does against the stand-in of stubs/, for the jobs that call the service.
 */
public class ReporterServiceTest {
	private static Process service;
	private static int port;
	/** The JVM settings that the stand-in prints: its proxy port and trust store. */
	private static List<String> settings;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startService() throws Exception {
		port = ReporterTest.closedPort();
		List<String> command = ReporterTest.java(List.of());
		command.addAll(List.of("stubs/ReporterService.java", String.valueOf(port)));
		service = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(service.getInputStream()));
		StringBuilder seen = new StringBuilder();
		String line;
		String marker = "JVM settings: ";
		while ((line = out.readLine()) != null && !line.contains(marker)) {
			seen.append(line).append('\n');
		}
		assertNotNull("The stand-in did not start:\n" + seen, line);
		// The text after the marker, split on spaces, gives four options: proxy host, proxy port,
		// trust store path and trust store password.
		settings = List.of(line.substring(line.indexOf(marker) + marker.length()).split(" "));
	}

	@AfterClass
	public static void stopService() {
		service.destroy();
	}

	@Before
	public void copyProperties() throws IOException {
		properties(port);
	}

	/** Copies stubs/Reporter.properties to the working folder, its URLs on the given port. */
	private void properties(int servicePort) throws IOException {
		// The stubbed file's URLs use port 8089; for example, ":8089/" becomes ":54321/" when
		// servicePort is 54321.
		String text = Files.readString(Path.of("stubs", "Reporter.properties")).replace(":8089/", ":" + servicePort + "/");
		Files.writeString(folder.getRoot().toPath().resolve("Reporter.properties"), text);
	}

	private Run reporter(String... args) throws Exception {
		return ReporterTest.reporter(folder.getRoot(), settings, args);
	}

	private static String help(String app) {
		return app + " methods:\n  " + app + ".getHelp\n  " + app + ".getReport VENDOR_NUMBER, YYYYMMDD\n";
	}

	@Test
	public void printsTheTextAnswer() throws Exception {
		assertEquals(new Run(0, help("Sales")), reporter("p=Reporter.properties", "Sales.getHelp"));
		assertEquals(new Run(0, help("Sales")), reporter("p=Reporter.properties", "m=Robot.xml", "Sales.getHelp"));
		assertEquals(new Run(0, help("Financial")), reporter("p=Reporter.properties", "Financial.getHelp"));
	}

	@Test
	public void savesTheReport() throws Exception {
		assertEquals(new Run(0, "Report saved as Sales_80012345_20261201.txt.\n"),
				reporter("p=Reporter.properties", "Sales.getReport", "80012345,", "20261201"));
		assertEquals("Sales\t80012345\t20261201\tFirst Title\t12\t35.88\nSales\t80012345\t20261201\tSecond Title\t3\t8.97\n",
				Files.readString(folder.getRoot().toPath().resolve("Sales_80012345_20261201.txt")));
	}

	@Test
	public void exitsWithTheServiceErrorCode() throws Exception {
		assertEquals(new Run(122, Reporter.INVALID_METHOD_MESSAGE + "\n"), reporter("p=Reporter.properties", "Sales.getSales"));
		assertEquals(new Run(123, "No report for Sales 80012345, 20261231.\n"),
				reporter("p=Reporter.properties", "Sales.getReport", "80012345,", "20261231"));
	}

	@Test
	public void showsTheConnectionInDebugMode() throws Exception {
		Run run = reporter("p=Reporter.properties", "Sales.debug");
		assertEquals(0, run.status());
		assertTrue(run.output(), run.output().startsWith("System Properties\n Java: "));
		assertTrue(run.output(), run.output().contains("\n OS: "));
		assertTrue(run.output(), run.output().contains("\nTrying to connect to Sales...\nNot using a proxy.\nConnected.\nResponse headers:\n"));
		assertTrue(run.output(), run.output().contains("\n  App: Sales\n"));
		assertTrue(run.output(), run.output().endsWith("\nClosing connection...\nDone.\n"));
	}

	@Test
	public void tellsAnUnreachableServiceFromNoNetwork() throws Exception {
		properties(ReporterTest.closedPort());
		// The second run uses offline(), whose proxy is also a closed port. The network check then
		// fails too, and Reporter prints the other message; both runs exit with status 1.
		assertEquals(new Run(1, Reporter.CONNECTION_FAILURE_MALFORMED_URL + "\n"), reporter("p=Reporter.properties", "Sales.getHelp"));
		assertEquals(new Run(1, Reporter.CONNECTION_FAILURE + "\n"),
				ReporterTest.reporter(folder.getRoot(), ReporterTest.offline(), "p=Reporter.properties", "Sales.getHelp"));
	}
}
