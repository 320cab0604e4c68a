package garrilor;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
The options of the command line, their defaults and the rules that showHelp gives for them
**/
public class CommandLineArguments
{
  // Options that take a value, and those that take none
  private static final List<String> VALUED = Arrays.asList("inputfile", "custominput", "zipfile",
      "outputdir", "workdirectory", "section", "qmlist", "timeout", "ftp", "pmrno", "caseno",
      "ftpserver", "ftpusername", "ftppassword", "ftpdirectory");
  private static final List<String> FLAGS = Arrays.asList("noqmdata", "demo", "v");

  private final Map<String, String> options = new HashMap<String, String>();
  private final Logger logger;

  public CommandLineArguments(Logger logger)
  {
    this.logger = logger;
  }

  public void add(String key, String value)
  {
    options.put(key, value);
    if ("v".equals(key))
    {
      logger.setVerbose(true);
    }
  }

  /**
  Throw for any option, value or combination that showHelp rules out
  **/
  public void check() throws Exception
  {
    for (Map.Entry<String, String> option : options.entrySet())
    {
      String key = option.getKey();
      // an empty -ftpserver, -ftpusername, -ftppassword or -ftpdirectory takes Zipper's default
      if (VALUED.contains(key) && "".equals(option.getValue()) && !key.matches("ftp.+"))
      {
        throw new Exception("option -" + key + " needs a value");
      }
      if (FLAGS.contains(key) && !"".equals(option.getValue()))
      {
        throw new Exception("option -" + key + " takes no value: " + option.getValue());
      }
      if (!VALUED.contains(key) && !FLAGS.contains(key))
      {
        throw new Exception("unknown option -" + key);
      }
    }
    if (!get("timeout", "10").matches("\\d{1,9}"))
    {
      throw new Exception("-timeout needs a whole number of seconds");
    }
    if (options.containsKey("qmlist") && isNoQmData())
    {
      throw new Exception("it is not valid to supply both -qmlist and -noqmdata");
    }
    if (isToFtp() && !isCustom())
    {
      if (!"IBM".equalsIgnoreCase(options.get("ftp")))
      {
        throw new Exception("-ftp must be IBM or custom");
      }
      if (options.containsKey("pmrno") == options.containsKey("caseno"))
      {
        throw new Exception("-ftp IBM requires one of -pmrno or -caseno");
      }
    }
    // The work directory must be an empty directory, or one that can be made
    ZipFolder.validateTempDir(getWorkDirectory());
  }

  private String get(String key, String defaultValue)
  {
    return options.containsKey(key) ? options.get(key) : defaultValue;
  }

  // True when no -section was given
  public boolean processDefaultSections()
  {
    return !options.containsKey("section");
  }

  public boolean processAllSections()
  {
    return "all".equalsIgnoreCase(options.get("section"));
  }

  public String getSections()
  {
    return options.get("section");
  }

  /**
  The input file: the default one ships beside the jar, or beside the classes folder
  **/
  public String getInputFile() throws URISyntaxException
  {
    File home = new File(Zipper.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    return get("inputfile", new File(home.getParentFile(), "garrilor.xml").getPath());
  }

  public boolean getCustomInputSupplied()
  {
    return options.containsKey("custominput");
  }

  public String getCustomInputFile()
  {
    return options.get("custominput");
  }

  // The zip file's name starts with the PMR or case number, when one is given
  public String getZipFile()
  {
    String number = get("pmrno", options.get("caseno"));
    return (number == null ? "" : number + ".") + get("zipfile", "garrilor.zip");
  }

  public String getOutputDir()
  {
    return options.get("outputdir");
  }

  public String getWorkDirectory()
  {
    return get("workdirectory", System.getProperty("java.io.tmpdir") + File.separator + "garrilor");
  }

  public String getQmList()
  {
    return options.get("qmlist");
  }

  public boolean isNoQmData()
  {
    return options.containsKey("noqmdata");
  }

  public int getTimeout()
  {
    return Integer.parseInt(get("timeout", "10"));
  }

  public boolean isDemo()
  {
    return options.containsKey("demo");
  }

  public boolean isToFtp()
  {
    return options.containsKey("ftp");
  }

  public boolean isCustom()
  {
    return "custom".equalsIgnoreCase(options.get("ftp"));
  }

  public String getFtpServer()
  {
    return options.get("ftpserver");
  }

  public String getFtpUsername()
  {
    return options.get("ftpusername");
  }

  public String getFtpPassword()
  {
    return options.get("ftppassword");
  }

  public String getFtpDirectory()
  {
    return options.get("ftpdirectory");
  }
}
