package com.calvodex.ads.fw.agent.installation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a command line through the system shell, so that pipes in it work (cmd /c on Windows,
 * sh -c elsewhere).
 */
public class CreateProcessHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	private final String[] command;
	private final boolean waitForCompletion;
	private final boolean readOutput;

	/**
	 * @param command the command and its arguments, joined with spaces into one command line
	 * @param waitForCompletion wait for the command to end and report its exit status
	 * @param readOutput collect what the command writes (needs waitForCompletion)
	 */
	public CreateProcessHandler(String[] command, boolean waitForCompletion, boolean readOutput) {
		this.command = command;
		this.waitForCompletion = waitForCompletion;
		this.readOutput = readOutput;
	}

	public ProcessResponse execute() {
		String commandLine = String.join(" ", command);
		boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
		ProcessBuilder builder = isWindows ? new ProcessBuilder("cmd", "/c", commandLine) : new ProcessBuilder("sh", "-c", commandLine);
		builder.redirectErrorStream(true);
		try {
			if (!readOutput) {
				builder.redirectOutput(ProcessBuilder.Redirect.to(new File(isWindows ? "NUL" : "/dev/null")));
			}
			Process process = builder.start();
			if (!waitForCompletion) {
				return new ProcessResponse(-1, "");
			}
			String output = "";
			if (readOutput) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = process.getInputStream()) {
					in.transferTo(bytes);
				}
				output = bytes.toString(Charset.defaultCharset());
			}
			return new ProcessResponse(process.waitFor(), output);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Command " + commandLine + " not run: " + e.getMessage());
			return new ProcessResponse(-1, String.valueOf(e.getMessage()));
		}
	}
}
