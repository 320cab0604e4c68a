package garrilor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
Reads the installation and its queue managers from their ini files: the values of the -sub keywords
**/
public class Registry
{
  public static final String OS_NAME = System.getProperty("os.name");

  // Put in front of every path of the installation; the setting points a run at a stand-in
  private final String root = System.getProperty("garrilor.root", "");
  private final Map<String, String> installValues = new HashMap<String, String>();
  private final List<Map<String, String>> queueManagerValues = new ArrayList<Map<String, String>>();

  public Registry(ZipFolder tempDir, CommandLineArguments optionsSet) throws Exception
  {
    // The installation's own ini file gives its path and name
    File instIni = new File(root + "/etc/opt/mqm/mqinst.ini");
    List<Map<String, String>> installation = instIni.exists() ? readIni(instIni) : new ArrayList<Map<String, String>>();
    String mq = root + value(installation, "FilePath", "/opt/mqm");
    String mqd = root + "/var/mqm";
    installValues.put("MQ::", mq);
    installValues.put("MQD::", mqd);
    installValues.put("MQBIN::", mq + "/bin");
    installValues.put("WLP::", mq + "/web");
    installValues.put("WLPD::", mqd + "/web/installations/" + value(installation, "Name", "Installation1"));

    List<String> qmList = new ArrayList<String>();
    if (optionsSet.getQmList() != null)
    {
      for (String name : new CommaSeparatedList(optionsSet.getQmList()))
      {
        qmList.add(name);
      }
    }
    List<String> found = new ArrayList<String>();
    // One QueueManager stanza of the data path's ini file for each queue manager
    for (Map<String, String> stanza : readIni(new File(mqd, "mqs.ini")))
    {
      String name = stanza.get("Name");
      if (!"QueueManager".equals(stanza.get(":")) || name == null)
      {
        continue;
      }
      found.add(name);
      if (optionsSet.isNoQmData() || (!qmList.isEmpty() && !qmList.contains(name)))
      {
        continue;
      }
      String directory = stanza.getOrDefault("Directory", name);
      String prefix = stanza.getOrDefault("Prefix", "/var/mqm");
      String qmd = root + stanza.getOrDefault("DataPath", prefix + "/qmgrs/" + directory);
      // Locations the queue manager's own ini file does not set take the layout's defaults
      File qmIni = new File(qmd, "qm.ini");
      List<Map<String, String>> qm = qmIni.exists() ? readIni(qmIni) : new ArrayList<Map<String, String>>();
      Map<String, String> values = new HashMap<String, String>();
      values.put("QM::", name);
      values.put("SQM::", name.replaceAll("[^A-Za-z0-9._-]", "_"));
      values.put("QMD::", qmd);
      values.put("QML::", root + value(qm, "LogPath", prefix + "/log/" + directory));
      values.put("QMB::", root + value(qm, "BackupPath", prefix + "/backup/" + directory));
      values.put("QME::", root + value(qm, "EphemeralPrefix", prefix));
      values.put("QMS::", root + value(qm, "SocketsPrefix", prefix));
      queueManagerValues.add(values);
    }
    if (!found.containsAll(qmList))
    {
      throw new Exception("Missing QM found in -qmlist");
    }
  }

  // MQ::, MQD::, MQBIN::, WLP:: and WLPD::
  public Map<String, String> getInstallValues()
  {
    return installValues;
  }

  // QM::, SQM::, QMD::, QML::, QMB::, QME:: and QMS:: of each queue manager kept
  public List<Map<String, String>> getQueueManagerValues()
  {
    return queueManagerValues;
  }

  /**
  Read an ini file: a stanza starts with a line "Name:" (kept under the key ":"), then key=value lines
  **/
  private static List<Map<String, String>> readIni(File file) throws IOException
  {
    List<Map<String, String>> stanzas = new ArrayList<Map<String, String>>();
    for (String line : Files.readAllLines(file.toPath()))
    {
      line = line.trim();
      int equals = line.indexOf('=');
      if (line.startsWith("#"))
      {
        continue;
      }
      if (line.endsWith(":"))
      {
        stanzas.add(new HashMap<String, String>());
        stanzas.get(stanzas.size() - 1).put(":", line.substring(0, line.length() - 1));
      }
      else if (equals > 0 && !stanzas.isEmpty())
      {
        stanzas.get(stanzas.size() - 1).put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
      }
    }
    return stanzas;
  }

  // The first value of the key in any stanza
  private static String value(List<Map<String, String>> stanzas, String key, String defaultValue)
  {
    for (Map<String, String> stanza : stanzas)
    {
      if (stanza.containsKey(key))
      {
        return stanza.get(key);
      }
    }
    return defaultValue;
  }
}
