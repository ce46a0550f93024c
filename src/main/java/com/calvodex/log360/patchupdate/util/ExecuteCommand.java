/*
 * Runs one command in an optional working directory and judges it by which output stream becomes
 * readable first. call polls stderr for about 1.1 s. If stderr is ready, its text goes into
 * ebuffer and the result is false. Otherwise stdout is polled for about 5.1 s and copied into
 * sbuffer. Both readers are then closed and the process is destroyed, whether or not it has
 * finished.
 */
package com.calvodex.log360.patchupdate.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

/**
 * 
 * @category Callable which runs a command and returns false if the command writes anything on the error stream within the wait time
 *
 */
class ExecuteCommand implements  Callable<Boolean>{
	String command = null;
	String homeDirectory = null;
	StringBuffer sbuffer = null;
	StringBuffer ebuffer = null;
	private static final Logger LOGGER = Logger.getLogger(ExecuteCommand.class.getName());
	public ExecuteCommand(String dir,String command,StringBuffer sbuffer,StringBuffer ebuffer){
		this.command = command;
		this.sbuffer = sbuffer;
		this.ebuffer = ebuffer;
		this.homeDirectory = dir;
	}

	@Override
	public Boolean call() throws Exception {
		boolean status = true;
		// The whole string is a single program name here, so its arguments are not split; the
		// Runtime.exec fallback below splits the string on whitespace.
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.redirectErrorStream(false);
		Process process = null;
		if(homeDirectory != null){
			File dir = new File(homeDirectory);
			if(dir.exists()){
				builder.directory(dir);
			}
			else{
				LOGGER.info("Dir Does not exist : "+dir.getAbsolutePath());
			}
		}
		LOGGER.info("Going to execute command : "+command);
		try {
			process = builder.start();
		}catch(Exception exp){
			process = Runtime.getRuntime().exec(command, null, builder.directory()); 
		}

		BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));

		if(waitforBufferedReader(err,10)){
			LOGGER.info("Error Stream Found within given Time block");
			String temp = null;

			// Reads until stderr reaches end of stream, so this waits until the process closes its
			// error output.
			while((temp = err.readLine())!=null){
				ebuffer.append(temp+"\n");
			}			
			status = false;
		}
		else if(waitforBufferedReader(input,50)){
			LOGGER.info("InputStream Found within given Time block");
			String temp = null;
			while((temp=input.readLine())!=null){
				sbuffer.append(temp+"\n");	
			}
		}
		else{
			LOGGER.info("No InputStream and No error Stream Found within given Time block");
		}
		clodeBufferedreader(err,input);
		process.destroy();
		return status;
	}

	private void clodeBufferedreader(BufferedReader ...bufferedReaders){
		for(BufferedReader reader:bufferedReaders){
			try{
				reader.close();
			}catch(Exception exp){
				LOGGER.info("Exception while taking bufferedReader  details : "+exp.getMessage());
			}
		}
	}
	/**
	 * Returns true once the reader is ready. Each poll sleeps 100 ms, and the loop gives up after
	 * delay+1 sleeps, so a delay of 10 waits about 1.1 s.
	 */
	private boolean waitforBufferedReader(BufferedReader errorR,int delay) throws IOException,InterruptedException{
		boolean result = true;
		int Count = 0;
		while (!errorR.ready()){
			Count++;
			Thread.sleep(100);
			if(Count>delay){
				result = false;
				break;
			}
		}
		return result;
	}
}
