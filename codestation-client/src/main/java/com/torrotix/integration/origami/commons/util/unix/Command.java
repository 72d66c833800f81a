package com.torrotix.integration.origami.commons.util.unix;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.integration.origami.commons.util.environment.Environment;
import com.torrotix.integration.origami.commons.util.processes.ProcessException;
import com.torrotix.integration.origami.commons.util.processes.Processes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Abstract base class for Posix system commands.
 * <p>
 * Commands are, ultimately, objects for writing data to, and reading data from
 * subprocesses. Commands operate by first assembling a command and its
 * arguments into an array of strings. The array is then passed, by way of
 * {@link ProcessBuilder}, to an operating system call that forks and execs a
 * process. The {@code Command} object acts as an intermediary between the input
 * data and the forked process. In the other direction, it reads data from the
 * forked process and returns it to the caller using a type-specific data
 * object.
 *
 * @param <T>
 *            A data object type used to wrap a value returned by the underlying
 *            Unix program, for example a {@link String}, an {@link Integer} or
 *            maybe an {@link ArrayList}.
 */
@BridgeMethodsAdded
abstract class Command<T> {
   /**
    * Identifies the output mode for the current command. Here is a description
    * of each mode:
    * <ul>
    *    <li>STREAM - The command produces output via a stream. Used for commands
    *    requiring extensive output, for example, cat.</li>
    *
    *    <li>STRING - The command returns a single line of output as a String, typically
    *    pwd, hostname, whoami.</li>
    *
    *    <li>DISCARD - The command performs an action without producing output. Examples
    *    are mkdir, touch, rm, chmod, chown, etc.</li>
    * </ul>
    * Subclasses specify an output mode by passing the proper argument
    * to Command's constructor. For the case of STREAM, subclasses must override
    * {@link #processOutput(InputStream)}. Likewise, for the case of
    * STRING, subclasses must override {@link #processOutput(String)}.
    *
    */
   @BridgeMethodsAdded
   public enum OutputMode {
      STREAM,
      STRING,
      DISCARD
   }

   static private final Logger log;

   static {
      log = Logger.getLogger(Command.class);
   }

   /** Output mode used by the current command, such as STREAM. */
   private final OutputMode outputMode;

   /** Manages I/O against the subprocess's file descriptors */
   private final Processes processes;

   /**
    * The environment that is used as the base environment for forked subprocess.
    */
   private final Environment environment;

   /**
    * Constructor for command subclasses.
    *
    * @param outputMode
    *    How to transfer output to this Java process from the subprocess that
    *    performs the requested work.
    */
   protected Command(final OutputMode outputMode) {
      this(outputMode, new Processes(), Environment.getGlobalInstance());
   }

   /**
    * Constructor for command subclasses.
    *
    * @param outputMode
    *    How to transfer output to this Java process from the subprocess that
    *    performs the requested work.
    * @param processes
    *    Gives access to the subprocess's file descriptors for piping data
    *    between this process and the command process.
    * @deprecated
    *    Use {@link #Command(OutputMode, Processes, Environment)} instead.
    */
   @Deprecated
   protected Command(final OutputMode outputMode, final Processes processes) {
      this(outputMode, processes, Environment.getGlobalInstance());
   }

   /**
    * Constructor for command subclasses.
    *
    * @param outputMode
    *    How to transfer output to this Java process from the subprocess that
    *    performs the requested work.
    * @param processes
    *    Gives access to the subprocess's file descriptors for piping data
    *    between this process and the command process.
    * @param environment
    *    The environment or process forked from the current JVM to launch the
    *    command subprocess. The subprocess may inherit environment entries
    *    from the specified object.
    */
   protected Command(
      final OutputMode outputMode, final Processes processes,
      final Environment environment) {

      this.outputMode = Check.nonNull(outputMode, "outputMode");
      this.processes = Check.nonNull(processes, "processes");
      this.environment = Check.nonNull(environment, "environment");
   }

   /**
    * Called at command execution time to assemble the command that will be run
    * in a subprocess.
    *
    * @param command
    *    The strings that compose the command and its arguments to be run in
    *    the subprocess. The method implementation must append elements to the
    *    list to define the command. Through this collection, the elements act
    *    as the output from the method.
    */
   protected abstract void buildCommand(List<String> command) throws IOException;

   /**
    * Accepts and processes output from a subprocess.
    *
    * @param output
    *    A stream containing output from the subprocess. Implementations define
    *    how to parse and manipulate the output.
    *
    * @return
    *    The implementation must return an object that represents the result of
    *    transforming the subprocess output.
    */
   protected T processOutput(final InputStream output) throws IOException, InterruptedException {
      throw new UnsupportedOperationException();
   }

   /**
    * Accepts and processes output from a subprocess.
    *
    * @param output
    *    A String of output from the subprocess. Implementations define
    *    how to parse and manipulate the output. If there is no data
    *    available, the string will be empty.
    *
    * @return
    *    The implementation must return an object that represents the result of
    *    transforming the subprocess output.
    */
   protected T processOutput(final String output) throws IOException, InterruptedException {
      throw new UnsupportedOperationException();
   }

   /**
    * Called by implementations to execute the subprocess.
    */
   final T execute() throws IOException {
      T result = null;

      final List<String> command = new ArrayList<String>();
      this.buildCommand(command);

      final ProcessBuilder builder = new ProcessBuilder(command);
      this.environment.copyTo(builder.environment());
      builder.environment().put("LC_ALL", "C");

      if (log.isDebugEnabled()) {
         log.debug("Executing " + command);
      }

      final Process process = builder.start();

      try {
         // Close the stdin of the process.
         process.getOutputStream().close();

         // Start collecting the process's stderr before reading its stdout.
         final Future<String> errorFuture =
            this.processes.getErrorStringFuture(process);

         try {
            switch(this.outputMode) {
               case DISCARD:
                  this.processes.discardOutput(process);
                  break;
               case STREAM:
                  result = this.processOutput(process.getInputStream());
                  break;
               case STRING:
                  // Read the process's output as a string
                  result = this.processOutput(
                                 this.processes.getOutputString(process));
                  break;
               default:
                  // Not possible, since only the above modes exist.
                  throw new AssertionError();
            }

            // Wait for process to complete
            final int exitCode = process.waitFor();

            if (exitCode != 0) {
               try {
                  final String error = errorFuture.get().trim();
                  throw new ProcessException(exitCode, error);
               }
               catch (ExecutionException e) {
                  throw new ProcessException(exitCode, e);
               }
            }
         }
         catch (InterruptedException e) {
            throw (InterruptedIOException) new InterruptedIOException(
               e.getMessage()).initCause(e);
         }
      }
      finally {
         process.destroy();
      }

      return result;
   }
}
