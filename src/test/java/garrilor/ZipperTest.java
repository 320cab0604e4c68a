/*
 * Tests the program end to end by starting Zipper in a separate JVM, with garrilor.root pointed at
 * the stubs folder and java.io.tmpdir pointed at a fresh temporary folder, so the default work
 * directory and zip land there. run captures the merged console into out and returns the exit
 * code. zip and entries then read the resulting zip into a map from entry name to text, which the
 * tests match by name with any. The FTP tests start an in-process fake server and poll it until
 * the upload appears. stubs and target/classes are resolved against the current directory, so the
 * tests must run from the project root.
 */
package garrilor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
Runs the program as a user does, in its own process, on the stand-in installation in stubs/
**/
public class ZipperTest
{
  /**
   * Each test gets a fresh folder, deleted afterwards, which is both the child's working directory
   * and its java.io.tmpdir.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Absolute, so the paths the program builds from it can be compared literally, as
   * keywordsTakeTheirValues does.
   */
  private static final String ROOT = new File("stubs").getAbsolutePath();
  private String out; // the console of the last run

  /**
   * setting is one extra -D option; null passes -Dnone, an unused property, so the command line
   * always has the same shape. The child runs from target/classes, so the project must be compiled
   * first.
   */
  private int run(String setting, String... args) throws Exception
  {
    List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-Dgarrilor.root=" + ROOT, "-Djava.io.tmpdir=" + tmp.getRoot(), setting == null ? "-Dnone" : setting,
        "-cp", new File("target/classes").getAbsolutePath(), "garrilor.Zipper"));
    command.addAll(Arrays.asList(args));
    // Stderr is merged into stdout and read to the end before waitFor, so the child cannot block
    // on a full pipe; out holds both streams.
    Process p = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
    out = new String(p.getInputStream().readAllBytes());
    return p.waitFor();
  }

  /**
   * The default zip name the tests expect carries the local host name: a host box1 gives
   * garrilor-box1.zip.
   */
  private static String zipName() throws Exception
  {
    return "garrilor-" + InetAddress.getLocalHost().getHostName() + ".zip";
  }

  // The entries of a zip and their text
  private static Map<String, String> entries(File zip) throws Exception
  {
    // A TreeMap keeps the names sorted, so a findFirst over matching entries picks the same one on
    // every run.
    Map<String, String> entries = new TreeMap<String, String>();
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath())))
    {
      for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
      {
        // readAllBytes reads only the current entry; a repeated name would replace the earlier
        // text.
        entries.put(e.getName(), new String(in.readAllBytes()));
      }
    }
    return entries;
  }

  private Map<String, String> zip() throws Exception
  {
    // Without -outputdir the zip is expected in the temp root, which is the child's working
    // directory.
    return entries(new File(tmp.getRoot(), zipName()));
  }

  private static boolean any(Map<String, String> entries, String regex)
  {
    // String.matches needs the whole name to match the regex, not just a part of it.
    return entries.keySet().stream().anyMatch(name -> name.matches(regex));
  }

  private File input(String name, String sections) throws Exception
  {
    File f = tmp.newFile(name);
    Files.writeString(f.toPath(), "<garrilor>" + sections + "</garrilor>");
    return f;
  }

  @Test
  public void help() throws Exception
  {
    assertEquals(0, run(null, "-help"));
    assertTrue(out.contains("-inputfile file") && out.contains("-sub"));
  }

  @Test
  public void keywordList() throws Exception
  {
    assertEquals(0, run(null, "-sub", "-bogus"));
    assertTrue(out.contains("SQM::") && out.contains("WLPD::"));
  }

  @Test
  public void parameterErrors() throws Exception
  {
    File full = tmp.newFolder("full");
    new File(full, "x").createNewFile();
    // Every case must end with exit code 21 and the help text. full holds a file, so it is not an
    // empty work directory, and full/x is a file rather than a folder.
    String[][] cases = { { "-bogus" }, { "-zipfile" }, { "-timeout", "1.5" }, { "-qmlist", "QM1", "-noqmdata" },
        { "-ftp", "other" }, { "-ftp", "IBM" }, { "-ftp", "IBM", "-pmrno", "1", "-caseno", "2" }, { "stray" },
        { "-demo", "stray" }, { "-workdirectory", full.getPath() }, { "-workdirectory", full + "/x" } };
    for (String[] args : cases)
    {
      assertEquals(Arrays.toString(args), 21, run(null, args));
      // The console must start with exactly these lines, so any output printed before the error
      // breaks this check.
      assertTrue(out.startsWith("garrilor starts...\nError: ") && out.contains("General parameters"));
    }
  }

  @Test
  public void defaultCollection() throws Exception
  {
    assertEquals(0, run(null));
    Map<String, String> zip = zip();
    assertTrue(zip.get("defs/dspmqver.txt").contains("Version:"));
    assertTrue(zip.get("defs/dspmq.txt").contains("QMNAME(QM2)"));
    assertTrue(any(zip, "defs/.*/stubs/var/mqm/qmgrs/QM1/errors/AMQERR01.LOG"));
    assertTrue(zip.containsKey("garrilor.xml") && zip.containsKey("autopdzip/autopd/autopd-collection-environment-v2.xml"));
    assertTrue(zip.get("console.log").contains("using xml_file"));
    assertFalse(any(zip, "qmstatus/.*"));
    // After a successful run the default work directory, tmp/garrilor, has been removed.
    assertFalse(new File(tmp.getRoot(), "garrilor").exists());
  }

  @Test
  public void namedSections() throws Exception
  {
    assertEquals(0, run(null, "-section", "qmstatus"));
    // zip() rereads the file on each call, so the second check sees the zip of the -section all
    // run.
    assertTrue(any(zip(), "qmstatus/.*") && !any(zip(), "defs/.*"));
    assertEquals(0, run(null, "-section", "all"));
    assertTrue(any(zip(), "qmstatus/.*") && any(zip(), "defs/.*"));
  }

  @Test
  public void ownInputFiles() throws Exception
  {
    File f = input("f.xml", "<section name='a'><command>exit 3</command><file>/nowhere/x*</file>"
        + "<command>echo one</command></section>");
    File g = input("g.xml", "<section name='b'><command>echo two</command></section>");
    assertEquals(0, run(null, "-inputfile", f.getPath(), "-custominput", g.getPath(), "-section", "a,b"));
    Map<String, String> zip = zip();
    // Runs of characters other than letters, digits, dots and hyphens become one underscore, so
    // "echo one" is stored as echo_one.txt.
    assertEquals("one\n", zip.get("a/echo_one.txt"));
    assertEquals("two\n", zip.get("b/echo_two.txt"));
    assertTrue(zip.containsKey("f.xml") && zip.containsKey("g.xml"));
    // a failing command and a missing file are logged, and the run goes on
    assertTrue(zip.get("console.log").contains("return code 3: exit 3") && zip.get("console.log").contains("file not found: /nowhere/x*"));
  }

  @Test
  public void keywordsTakeTheirValues() throws Exception
  {
    File f = input("k.xml", "<section name='k'><command>echo ZIP:: WorkDir:: MQ:: MQD:: MQBIN:: WLP:: WLPD::"
        + " QM:: SQM:: QML:: QMB:: QMD:: QME:: QMS::</command></section>");
    // -qmlist QM1 keeps a single queue manager, so the per-queue-manager command runs once and
    // echoed holds one line.
    assertEquals(0, run(null, "-inputfile", f.getPath(), "-section", "k", "-qmlist", "QM1"));
    String echoed = zip().entrySet().stream().filter(e -> e.getKey().startsWith("k/")).findFirst().get().getValue();
    String m = ROOT + "/opt/mqm";
    String d = ROOT + "/var/mqm";
    // WorkDir:: is tmp/garrilor because java.io.tmpdir is the temp root. The trailing slash after
    // QML:: must come from a LogPath in the stubs' qm.ini, because the default that Registry
    // builds has none.
    assertEquals(zipName() + " " + tmp.getRoot() + "/garrilor " + m + " " + d + " " + m + "/bin " + m + "/web "
        + d + "/web/installations/Installation1 QM1 QM1 " + d + "/log/QM1/ " + d + "/backup/QM1 " + d
        + "/qmgrs/QM1 " + d + " " + d + "\n", echoed);
  }

  @Test
  public void queueManagers() throws Exception
  {
    assertEquals(0, run(null, "-section", "qmstatus", "-qmlist", "QM1"));
    assertTrue(zip().containsKey("qmstatus/dspmq_-m_QM1.txt") && !any(zip(), ".*QM2.*"));
    assertEquals(0, run(null, "-section", "qmstatus", "-noqmdata"));
    assertFalse(any(zip(), "qmstatus/.*"));
    // A -qmlist name missing from mqs.ini makes the run end with exit code 24.
    assertEquals(24, run(null, "-qmlist", "NOPE"));
  }

  @Test
  public void commandTimeout() throws Exception
  {
    File f = input("t.xml", "<section name='defs'><command>sleep 3; echo late</command></section>");
    assertEquals(0, run(null, "-inputfile", f.getPath(), "-timeout", "1"));
    // With a 1 second timeout the command is killed before its echo, which leaves the output file
    // empty. A timeout of 0 turns the limit off, so the second run prints late.
    assertEquals("", zip().get("defs/sleep_3_echo_late.txt"));
    assertTrue(zip().get("console.log").contains("stopped after the timeout of 1 seconds"));
    assertEquals(0, run(null, "-inputfile", f.getPath(), "-timeout", "0"));
    assertEquals("late\n", zip().get("defs/sleep_3_echo_late.txt"));
  }

  @Test
  public void demo() throws Exception
  {
    assertEquals(0, run(null, "-demo"));
    // In demo mode the substituted items are printed instead of being run, and ROOT shows that
    // garrilor.root is put in front of the install paths.
    assertTrue(out.contains("demo command: " + ROOT + "/opt/mqm/bin/dspmqver"));
    assertTrue(out.contains("demo file: " + ROOT + "/var/mqm/qmgrs/QM2/qm.ini"));
    assertFalse(any(zip(), "defs/.*"));
  }

  @Test
  public void verbose() throws Exception
  {
    assertEquals(0, run(null));
    String plain = zip().get("console.log");
    assertEquals(0, run(null, "-v"));
    assertTrue(zip().get("console.log").contains("myHandler: command ended") && !plain.contains("myHandler"));
  }

  @Test
  public void whereThingsGo() throws Exception
  {
    File work = tmp.newFolder("work");
    assertEquals(0, run(null, "-workdirectory", work.getPath(), "-outputdir", work.getPath(), "-zipfile", "out.zip"));
    // -zipfile out.zip is expected to take the host name in the same way, for example
    // out-box1.zip.
    String name = zipName().replace("garrilor", "out");
    // The work directory, also used as the output directory, must hold only the zip afterwards.
    assertArrayEquals(new String[] { name }, work.list());
    // The zip is written inside the folder being zipped, yet it must not contain itself, because
    // ZipFile.add skips its own file.
    assertFalse(entries(new File(work, name)).containsKey(name));
    assertEquals(21, run(null, "-outputdir", "missing"));
    // A work directory below the zip file cannot be created, so the run is expected to end with
    // 22.
    assertEquals(22, run(null, "-workdirectory", new File(work, name + "/sub").getPath()));
  }

  @Test
  public void zipFailureLeavesTheFiles() throws Exception
  {
    // A symbolic link to a missing target inside the section folder makes zipping fail with 25,
    // and the work directory with defs and console.log must be left in place.
    File f = input("z.xml", "<section name='defs'><command>ln -s /nowhere WorkDir::/dangling</command></section>");
    File work = new File(tmp.getRoot(), "work");
    assertEquals(25, run(null, "-inputfile", f.getPath(), "-workdirectory", work.getPath()));
    assertTrue(new File(work, "defs").isDirectory() && new File(work, "console.log").exists());
  }

  @Test
  public void appliance() throws Exception
  {
    assertEquals(0, run("-Dgarrilor.appliance=true", "-?"));
    // The appliance help leaves out -inputfile and spaces the section option as shown.
    assertTrue(out.contains("-section name,name    : execute named sections\n") && !out.contains("-inputfile"));
    assertEquals(0, run("-Dgarrilor.appliance=true", "-demo"));
    assertTrue(out.endsWith("The zip file can be found at mqdiag://" + zipName() + "\n\n"));
  }

  // The FTP server, with the zip's folder
  private FakeFtpServer ftpServer(int port, UserAccount user, String folder)
  {
    FakeFtpServer server = new FakeFtpServer();
    // Port 0 lets the server choose a free port, which is read back when host is built.
    server.setServerControlPort(port);
    server.addUserAccount(user);
    UnixFakeFileSystem fs = new UnixFakeFileSystem();
    fs.add(new DirectoryEntry(folder));
    server.setFileSystem(fs);
    server.start();
    return server;
  }

  private static byte[] stored(FakeFtpServer server, String path) throws Exception
  {
    // Polls up to 50 times at 100 ms, about five seconds, because the server may store the file
    // only after the child has exited.
    for (int i = 0; i < 50 && !server.getFileSystem().exists(path); i++)
    {
      Thread.sleep(100);
    }
    return ((FileEntry) server.getFileSystem().getEntry(path)).createInputStream().readAllBytes();
  }

  @Test
  public void ftpToCustomServer() throws Exception
  {
    FakeFtpServer server = ftpServer(0, new UserAccount("U", "P", "/"), "/in");
    String host = "localhost:" + server.getServerControlPort();
    try
    {
      assertEquals(0, run(null, "-ftp", "custom", "-ftpserver", host, "-ftpusername", "U", "-ftppassword", "P",
          "-ftpdirectory", "in"));
      // The upload must match the local zip byte for byte, and the local zip stays in the temp
      // root after it is sent.
      assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), zipName()).toPath()), stored(server, "/in/" + zipName()));
      // an omitted -ftpdirectory is the login folder
      assertEquals(0, run(null, "-ftp", "custom", "-ftpserver", host, "-ftpusername", "U", "-ftppassword", "P"));
      assertTrue(stored(server, "/" + zipName()).length > 0);
      // A rejected login still exits with 0. The error is printed and the zip is kept.
      assertEquals(0, run(null, "-ftp", "custom", "-ftpserver", host, "-ftpusername", "U", "-ftppassword", "bad"));
      assertTrue(out.contains("Error: sending the zip file to " + host + " failed"));
      assertTrue(new File(tmp.getRoot(), zipName()).exists());
    }
    finally
    {
      server.stop();
    }
  }

  @Test
  public void ftpToFixedSite() throws Exception
  {
    // FTPClient sends no credentials for anonymous with an empty password, and the password check
    // is turned off so the JDK's own anonymous password is accepted.
    UserAccount anonymous = new UserAccount("anonymous", "", "/");
    anonymous.setPasswordCheckedDuringValidation(false);
    // Port 21 because the fixed site's URL names no port. Binding it may need privileges on
    // Unix-like systems.
    FakeFtpServer server = ftpServer(21, anonymous, "/toibm/websphere");
    // The JVM's own hosts file points the site's host name at this machine
    File hosts = tmp.newFile("hosts");
    // With jdk.net.hosts.file the child resolves names only from this file, so the local host name
    // is listed too for the zip name lookup.
    Files.writeString(hosts.toPath(), "127.0.0.1 ftp.ecurep.ibm.com\n127.0.0.1 " + InetAddress.getLocalHost().getHostName() + "\n");
    try
    {
      assertEquals(0, run("-Djdk.net.hosts.file=" + hosts, "-ftp", "IBM", "-caseno", "TS001"));
      // -caseno puts TS001 and a dot in front of the default zip name.
      assertTrue(stored(server, "/toibm/websphere/TS001." + zipName()).length > 0);
    }
    finally
    {
      server.stop();
    }
  }
}
