package garrilor;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
SAX handler of the XML input files: runs the commands and gathers the files of the chosen sections
into WorkDir/section
**/
public class myHandler extends DefaultHandler
{
  // The -sub keywords; at one place SQM:: is matched before the QM:: that it holds
  private static final Pattern KEYWORD =
      Pattern.compile("(ZIP|WorkDir|MQBIN|MQD|MQ|WLPD|WLP|SQM|QML|QMB|QMD|QME|QMS|QM)::");
  private static final Pattern QM_KEYWORD = Pattern.compile("QM[LBDES]?::");

  private final ZipFolder tempDir;
  private final CommandLineArguments optionsSet;
  private final Logger logger;
  private final Map<String, String> values = new HashMap<String, String>();
  private final List<Map<String, String>> qmValues = new ArrayList<Map<String, String>>();
  private final List<String> sections = new ArrayList<String>();
  private final Set<String> sectionsUsed = new LinkedHashSet<String>();
  private final StringBuilder text = new StringBuilder();
  private String section = null; // the section being processed, null when it is not chosen

  public myHandler(ZipFolder tempDir, Registry registry, ZipFile zf, CommandLineArguments optionsSet, Logger logger)
  {
    this.tempDir = tempDir;
    this.optionsSet = optionsSet;
    this.logger = logger;
    values.put("ZIP::", zf.getFilename());
    values.put("WorkDir::", tempDir.toString());
    // Without a registry no keyword of the installation has a value, and no queue manager is kept
    if (registry != null)
    {
      values.putAll(registry.getInstallValues());
      for (Map<String, String> qm : registry.getQueueManagerValues())
      {
        Map<String, String> qmAndInstall = new HashMap<String, String>(values);
        qmAndInstall.putAll(qm);
        qmValues.add(qmAndInstall);
      }
    }
    for (String name : new CommaSeparatedList(optionsSet.getSections()))
    {
      sections.add(name);
    }
  }

  /**
  The names of the sections processed from all the input files, each once, comma separated
  **/
  public String getSectionsUsed()
  {
    return String.join(",", sectionsUsed);
  }

  public void startElement(String uri, String localName, String qName, Attributes attributes)
  {
    text.setLength(0);
    if ("section".equals(qName))
    {
      String name = attributes.getValue("name");
      section = (name != null && (optionsSet.processAllSections() || sections.contains(name))) ? name : null;
      if (section != null)
      {
        sectionsUsed.add(section);
        logger.log("processing section " + section, true);
      }
    }
  }

  public void characters(char[] ch, int start, int length)
  {
    text.append(ch, start, length);
  }

  public void endElement(String uri, String localName, String qName)
  {
    if (section != null && ("command".equals(qName) || "file".equals(qName)))
    {
      process(qName, text.toString().trim());
    }
    if ("section".equals(qName))
    {
      section = null;
    }
  }

  /**
  Run or gather an item; one with a queue manager keyword once for each queue manager kept
  **/
  private void process(String kind, String item)
  {
    boolean perQM = QM_KEYWORD.matcher(item).find();
    if (perQM && qmValues.isEmpty())
    {
      logger.log("myHandler", "no queue manager data for: " + item);
    }
    for (Map<String, String> itemValues : perQM ? qmValues : Collections.singletonList(values))
    {
      String done = substitute(item, itemValues);
      if (done == null)
      {
        logger.log("skipped, a keyword has no value: " + item);
      }
      else if (optionsSet.isDemo())
      {
        logger.log("demo " + kind + ": " + done, true, false);
      }
      else if ("command".equals(kind))
      {
        runCommand(done);
      }
      else
      {
        gatherFiles(done);
      }
    }
  }

  // Null when a keyword has no value
  private static String substitute(String item, Map<String, String> itemValues)
  {
    Matcher m = KEYWORD.matcher(item);
    StringBuilder sb = new StringBuilder();
    while (m.find())
    {
      String value = itemValues.get(m.group());
      if (value == null)
      {
        return null;
      }
      m.appendReplacement(sb, Matcher.quoteReplacement(value));
    }
    return m.appendTail(sb).toString();
  }

  private File sectionDir()
  {
    File dir = new File(tempDir.toString(), section);
    dir.mkdirs();
    return dir;
  }

  /**
  Run a command through the shell, its output and errors into a file named after it
  **/
  private void runCommand(String command)
  {
    String first = command.split(" ")[0];
    String name = (new File(first).getName() + command.substring(first.length())).replaceAll("[^A-Za-z0-9.-]+", "_");
    File output = new File(sectionDir(), name.substring(0, Math.min(name.length(), 100)) + ".txt");
    logger.log("running command: " + command, true);
    try
    {
      ProcessBuilder pb = Registry.OS_NAME.startsWith("Windows") ? new ProcessBuilder("cmd", "/c", command)
                                                                  : new ProcessBuilder("sh", "-c", command);
      Process p = pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(output)).start();
      p.getOutputStream().close();
      int timeout = optionsSet.getTimeout();
      if (timeout > 0 && !p.waitFor(timeout, TimeUnit.SECONDS))
      {
        // Stop the command and all that it started
        p.descendants().forEach(ProcessHandle::destroyForcibly);
        p.destroyForcibly();
        logger.log("command stopped after the timeout of " + timeout + " seconds: " + command, true, false);
      }
      else if (p.waitFor() != 0)
      {
        logger.log("command ended with return code " + p.exitValue() + ": " + command);
      }
      else
      {
        logger.log("myHandler", "command ended: " + command);
      }
    }
    catch (Exception e)
    {
      logger.log("command failed: " + command + ": " + e.getMessage(), e);
    }
  }

  /**
  Copy a file or folder, or what a wildcard in the last part matches, under its own path into the
  section's folder
  **/
  private void gatherFiles(String path)
  {
    File file = new File(path).getAbsoluteFile();
    File[] matches = { file };
    if (file.getName().contains("*") || file.getName().contains("?"))
    {
      PathMatcher glob = FileSystems.getDefault().getPathMatcher("glob:" + file.getName());
      matches = file.getParentFile().listFiles(f -> glob.matches(f.toPath().getFileName()));
    }
    if (matches == null || matches.length == 0 || !matches[0].exists())
    {
      logger.log("file not found: " + path);
      return;
    }
    for (File match : matches)
    {
      try (Stream<Path> tree = Files.walk(match.toPath()))
      {
        for (Path p : (Iterable<Path>) tree.filter(Files::isRegularFile)::iterator)
        {
          Path target = sectionDir().toPath().resolve(p.getRoot().relativize(p));
          Files.createDirectories(target.getParent());
          Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
          logger.log("myHandler", "gathered " + p);
        }
      }
      catch (IOException e)
      {
        logger.log("failed to gather " + match + ": " + e.getMessage(), e);
      }
    }
  }
}
