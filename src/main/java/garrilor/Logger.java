package garrilor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
Writes the messages of a run to the console and into console.log in the work directory
**/
public class Logger
{
  private static Logger instance = null;

  // The appliance mode is a setting of the host, off by default
  private final boolean appliance = Boolean.getBoolean("garrilor.appliance");
  private boolean overwrite = appliance; // on the appliance console lines overwrite one another
  private int width = 0; // length of the console line that the next one overwrites, 0 when none
  private boolean verbose = false;
  private PrintWriter file = null;
  private final StringBuilder early = new StringBuilder(); // lines logged before setFile

  /**
   *   The one instance, returned by getInstanceOf
   */
  public Logger()
  {
    instance = this;
  }

  public static Logger getInstanceOf()
  {
    return instance;
  }

  public boolean isMQAppliance()
  {
    return appliance;
  }

  /**
  With -v console.log also gets the detail: component messages and stack traces
  **/
  public void setVerbose(boolean verbose)
  {
    this.verbose = verbose;
  }

  /**
  Write console.log in the work directory, starting with the lines logged so far
  **/
  public void setFile(String workDirectory) throws IOException
  {
    file = new PrintWriter(new FileWriter(new File(workDirectory, "console.log")), true);
    file.print(early);
    file.flush();
  }

  public void close()
  {
    if (file != null)
    {
      file.close();
      file = null;
    }
  }

  /**
  From now on each console line stands on its own
  **/
  public void disableOverwriteState()
  {
    endLine();
    overwrite = false;
  }

  // Into console.log only
  public void log(String msg)
  {
    log(msg, false, true);
  }

  public void log(String msg, boolean console)
  {
    log(msg, console, true);
  }

  /**
  Log a message into console.log, and on the console when asked. On the appliance an overwritable
  console line is replaced by the next one
  **/
  public void log(String msg, boolean console, boolean overwritable)
  {
    write(msg);
    if (console)
    {
      if (overwrite && overwritable)
      {
        System.out.print("\r" + msg + " ".repeat(Math.max(0, width - msg.length())));
        width = Math.max(width, msg.length() + 1);
      }
      else
      {
        endLine();
        System.out.println(msg);
      }
    }
  }

  // Detail of a component: into console.log with -v only
  public void log(String component, String msg)
  {
    log(component, msg, false);
  }

  public void log(String component, String msg, boolean console)
  {
    if (console)
    {
      log(msg, true, true);
    }
    else if (verbose)
    {
      write(component + ": " + msg);
    }
  }

  // An error: on the console, with its stack trace in console.log when verbose
  public void log(String msg, Throwable thr)
  {
    log(msg, true, false);
    if (verbose)
    {
      StringWriter trace = new StringWriter();
      thr.printStackTrace(new PrintWriter(trace));
      write(trace.toString().trim());
    }
  }

  private void write(String line)
  {
    if (file != null)
    {
      file.println(line);
    }
    else
    {
      early.append(line).append(System.lineSeparator());
    }
  }

  private void endLine()
  {
    if (width > 0)
    {
      System.out.println();
    }
    width = 0;
  }
}
