package com.apple.gbi.autoingest.connecthelper;

import com.apple.gbi.autoingest.common.AutoIngestConstant;
import com.apple.gbi.autoingest.util.AutoIngestClientUtil;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

/**
 * Background thread that probes connectivity about once a second until told to stop.
 */
public class NetworkConnectivity extends Thread implements
		AutoIngestConstant {
	private String outputMode;
	/**
	 * The loop runs until setExecutionMode(false) is called. Interrupting the thread does not end
	 * it.
	 */
	private volatile boolean executionMode = true;

	/**
	 * Network Check constructor
	 */
	public NetworkConnectivity() {

	}

	/**
	 * Network Check constructor
	 * @param outputModeValue
	 */
	public NetworkConnectivity(String outputModeValue) {
		this.outputMode = outputModeValue;
	}

	/**
	 * Repeatedly checks the network connectivity while the execution mode is
	 * set, showing an error message whenever the network is not available.
	 */
	@Override
	public void run() {
		HttpURLConnection urlConnection = null;

		while (executionMode) {
			try {
				// Null properties and application name are accepted because the network-check path
				// uses the fixed URL.
				urlConnection = ConnectivityHelper.getConnection(null, null, this.outputMode, false, true);

				try {
					// Spaces the probes one second apart. An interrupt only prints the failure
					// message and the loop continues.
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					AutoIngestClientUtil.showErrorMessage(
							AutoIngestConstant.CONNECTION_FAILURE,
							"110",
							AutoIngestConstant.EX_STATUS_FAILURE,
							this.outputMode);
				}

				// A null connection throws here and is caught by the generic handler below, so it
				// is reported as a network failure.
				urlConnection.connect();

			} catch (MalformedURLException me) {
				// Every failure type reports the same message and code "110".
				AutoIngestClientUtil.showErrorMessage(
						AutoIngestConstant.CONNECTION_FAILURE,
						"110",
						AutoIngestConstant.EX_STATUS_FAILURE,
						this.outputMode);

			} catch (UnknownHostException e1) {
				AutoIngestClientUtil.showErrorMessage(
						AutoIngestConstant.CONNECTION_FAILURE,
						"110",
						AutoIngestConstant.EX_STATUS_FAILURE,
						this.outputMode);

			} catch (Exception e) {
				AutoIngestClientUtil.showErrorMessage(
						AutoIngestConstant.CONNECTION_FAILURE,
						"110",
						AutoIngestConstant.EX_STATUS_FAILURE,
						this.outputMode);
			}
		}
	}

	
	/*
	Sets the mode of execution of thread.
	*/
	public void setExecutionMode(boolean executionMode) {
		this.executionMode = executionMode;
	}

	/**
	 * Gets the mode of execution of thread
	 * 
	 * @return boolean
	 */
	public boolean getExecutionMode() {
		return executionMode;
	}
}
