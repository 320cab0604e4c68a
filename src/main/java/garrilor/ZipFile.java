package garrilor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
Writes the zip file of the collection, each entry once
**/
public class ZipFile
{
  private final File file;
  private final ZipOutputStream zos;
  private final Set<String> entries = new HashSet<String>(); // names written so far
  private final Logger logger = Logger.getInstanceOf();

  /**
  Create the zip file, in -outputdir when one is given
  **/
  public ZipFile(File file, CommandLineArguments optionsSet) throws IOException
  {
    String outputDir = optionsSet.getOutputDir();
    this.file = (outputDir == null) ? file : new File(outputDir, file.getName());
    zos = new ZipOutputStream(new FileOutputStream(this.file));
  }

  /**
  The zip's path, spelled as ZipFolder.destroy spells the paths it keeps
  **/
  public String getFilename()
  {
    return file.getPath();
  }

  /**
  Add the files of a folder and its subfolders, but the exclude path, under their path relative to
  it; withPath puts the folder's own name in front. Returns false when a file could not be added
  **/
  public boolean addFiles(File folder, boolean compress, boolean withPath, boolean logEach,
                          String prefix, boolean onOS400, String section, String exclude)
  {
    // onOS400 needs nothing different here: the files are copied byte for byte
    if (!folder.isDirectory())
    {
      logger.log("ZipFile", "nothing collected for section " + section);
      return true;
    }
    return add(folder, prefix + (withPath ? folder.getName() + "/" : ""), compress, logEach, exclude);
  }

  private boolean add(File folder, String path, boolean compress, boolean logEach, String exclude)
  {
    boolean ok = true;
    File[] files = folder.listFiles();
    Arrays.sort(files);
    for (File f : files)
    {
      String name = path + f.getName();
      // The zip itself, when it is written inside the folder, is never added
      if (!name.equals(exclude) && !f.getAbsoluteFile().equals(file.getAbsoluteFile()))
      {
        ok &= f.isDirectory() ? add(f, name + "/", compress, logEach, exclude)
                              : addEntry(f, name, compress, logEach);
      }
    }
    return ok;
  }

  /**
  Add one file, under the entry name when withPath is set, else under its own name
  **/
  public boolean addFile(String path, String entryName, boolean compress, boolean withPath, boolean logEach)
  {
    File f = new File(path);
    return addEntry(f, withPath ? entryName.replace(File.separatorChar, '/') : f.getName(), compress, logEach);
  }

  private boolean addEntry(File f, String name, boolean compress, boolean logEach)
  {
    // An entry already written is not written again
    if (entries.contains(name))
    {
      return true;
    }
    try (FileInputStream in = new FileInputStream(f))
    {
      zos.setLevel(compress ? Deflater.DEFAULT_COMPRESSION : Deflater.NO_COMPRESSION);
      zos.putNextEntry(new ZipEntry(name));
      in.transferTo(zos);
      zos.closeEntry();
      entries.add(name);
      if (logEach)
      {
        logger.log("ZipFile", "added " + name);
      }
      return true;
    }
    catch (IOException e)
    {
      logger.log("failed to add " + f + " to the zip file: " + e.getMessage(), true);
      return false;
    }
  }

  public void close() throws IOException
  {
    zos.close();
  }
}
