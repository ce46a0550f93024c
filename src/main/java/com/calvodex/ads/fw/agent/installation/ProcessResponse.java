package com.calvodex.ads.fw.agent.installation;

/**
 * Exit status and output of a command run by CreateProcessHandler.
 */
public class ProcessResponse {

	private final int processStatus;
	private final String output;

	public ProcessResponse(int processStatus, String output) {
		this.processStatus = processStatus;
		this.output = output;
	}

	/** The exit status: 0 for success; -1 when the command could not run or was not waited for. */
	public int getProcessStatus() {
		return processStatus;
	}

	/** What the command wrote to its output and error streams. */
	@Override
	public String toString() {
		return output;
	}
}
