/*
 * Runs an external command through Runtime.exec and reads its standard output and standard error
 * on two separate threads. Both streams go into one shared StringBuffer, and each line also goes
 * to an optional ProgressLogger. The exit code, or -1 on any failure, is stored in the result
 * field through synchronized accessors, because the reader threads can also write it. The caller
 * chooses between waiting for the process and both readers to finish, or returning after a fixed
 * sleep while daemon readers keep reading.
 */
package com.peldavan.ess.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SystemExec {

    /**
     * Both reader threads call the same logger, so log can run on two threads at once.
     */
    public interface ProgressLogger {

        // initializes any fields used by the logger
        public void init( String commandString );

        // write out or store string as progress
        public void log( String stringToLog );
    }

    /**
     * Reset at the start of every run, so an instance reports only its latest command; the reader
     * threads can also set it.
     */
    int result = 0;

    public int run( String commandString, StringBuffer outputBuffer ) {
        return run( commandString, outputBuffer, null, 0 );
    }

    // Runs the command, collects all the output from stdout and stderr into
    // outputBuffer (and the progress logger, if any), and returns the result
    // for the executed command. If waitInMilliseconds is non-zero, the output is
    // drained on daemon threads and we return after that wait without waiting
    // for the command to finish. If waitInMilliseconds is zero, we wait for the
    // command to finish.
    public int run( String commandString,
            StringBuffer outputBuffer,
            ProgressLogger progressLogger,
            int waitInMilliseconds ) {
        result = 0;

        // A null or empty command returns 0 without starting a process or touching the logger.
        if ( commandString == null ) {
            return 0;
        }
        if ( commandString.length() == 0 ) {
            return 0;
        }

        if ( progressLogger != null ) {
            progressLogger.init( commandString );
        }

        try {

            // Runtime.exec(String) splits the command on whitespace and does not honour shell
            // quoting.
            Process p = Runtime.getRuntime().exec( commandString );
            BufferedReader stdout = new BufferedReader(
                    new InputStreamReader( p.getInputStream() ) );

            OutputDrainer processStdout = new OutputDrainer( commandString,
                    stdout,
                    outputBuffer,
                    progressLogger
                    );

            BufferedReader stderr =
                    new BufferedReader( new InputStreamReader( p.getErrorStream() ) );

            OutputDrainer processStderr = new OutputDrainer( commandString,
                    stderr,
                    outputBuffer,
                    progressLogger
                    );

            Thread stdoutThread = new Thread( processStdout );
            Thread stderrThread = new Thread( processStderr );

            // In this mode waitFor is never called, so the result stays 0 unless a reader or the
            // sleep fails; daemon threads do not keep the JVM alive once main ends.
            if ( waitInMilliseconds != 0 ) {
                // Leave the command running in background; don't wait for it

                stdoutThread.setDaemon( true );
                stderrThread.setDaemon( true );

                stdoutThread.start();
                stderrThread.start();

                Thread.sleep( waitInMilliseconds );
            } else {
                // wait for the command to finish

                stdoutThread.start();
                stderrThread.start();
                // The exit code is stored before the joins. A reader's -1 recorded after this
                // point overwrites the exit code, while one recorded earlier is overwritten by it.
                setResult( p.waitFor() );

                // wait for all the input to be read
                stdoutThread.join();
                stderrThread.join();
            }

        } catch ( IOException e ) {
            // Both catches write the failure text to the buffer and the logger and report -1; for
            // example, a program that cannot be found makes exec throw IOException.
            outputBuffer.append( "Problem running " + commandString + ": " + e );
            if ( progressLogger != null ) {
                progressLogger.log( "Problem running " + commandString + ": " + e );
            }
            setResult( -1 );
        } catch ( InterruptedException e ) {
            outputBuffer.append( "Problem running " + commandString + ": " + e );
            if ( progressLogger != null ) {
                progressLogger.log( "Problem running " + commandString + ": " + e );
            }
            setResult( -1 );
        }

        return getResult();
    }

    private synchronized void setResult( int ival ) {
        this.result = ival;
    }

    private synchronized int getResult() {
        return result;
    }

    /**
     * Reads lines until end of stream and appends each one with a newline. Each line is a single
     * append on the synchronized StringBuffer, so the two readers interleave whole lines, not
     * characters.
     */
    private class OutputDrainer implements Runnable {

        String command;
        BufferedReader input;
        StringBuffer output;
        ProgressLogger progressLogger;

        public OutputDrainer( String commandString,
                BufferedReader inputParm,
                StringBuffer outputBuffer,
                ProgressLogger progressLoggerParm ) {
            this.command = commandString;
            this.input = inputParm;
            this.output = outputBuffer;
            this.progressLogger = progressLoggerParm;
        }

        public void run() {
            try {

                String line;
                while ( ( line = input.readLine() ) != null ) {
                    output.append( line + "\n" );
                    if ( progressLogger != null ) {
                        progressLogger.log( line );
                    }
                }
                input.close();

            } catch ( IOException e ) {
                output.append( "Problem running " + command + ": " + e );
                if ( progressLogger != null ) {
                    progressLogger.log( "Problem running " + command + ": " + e );
                }
                setResult( -1 );
            }
        }
    }

    /**
     * Example logger that prints each line to standard output.
     */
    private class sampleUse
            implements ProgressLogger {

        public void init( String cmd ) {}

        public void log( String s ) {
            System.out.println( s );

        }
    }

    public static void main( String[] args ) {
        SystemExec systemExec = new SystemExec();
        StringBuffer out = new StringBuffer();

        if ( args.length > 0 ) {
            // Arguments are joined with a trailing space, so ls -l becomes "ls -l ", which exec
            // splits back into tokens.
            String totalCommand = "";
            for ( int i = 0; i < args.length; i++ ) {
                totalCommand = totalCommand + args[i] + " ";
            }
            int result = systemExec.run( totalCommand, out, null, 0 );
            System.out.println( "Result of running \"" + totalCommand
                    + "\" is: " + result
                    + ", and output = " + out.toString() );
        } else {
            System.out.println( "Usage: SystemExec <cmd>" );
        }
    }
}
