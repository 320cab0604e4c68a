package garrilor;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
Sends the zip file to an FTP server, through the JDK's own ftp: URL support
**/
public class FTPClient
{
  private final String host; // a host name, or host:port
  private final String username;
  private final String password;
  private final String directory;
  private final File zip;
  private final Logger logger;

  public FTPClient(String host, String username, String password, String directory, String zipPath, Logger logger)
  {
    this.host = host;
    this.username = username;
    this.password = password;
    this.directory = directory;
    this.zip = new File(zipPath);
    this.logger = logger;
  }

  /**
  Log in, change to the directory and store the zip in binary under its own name
  **/
  public void ftpFile()
  {
    try
    {
      // anonymous with no password logs in with the JDK's own anonymous password
      String login = ("anonymous".equals(username) && "".equals(password)) ? ""
                     : encode(username) + ":" + encode(password) + "@";
      String path = ".".equals(directory) ? "" : directory + "/";
      URLConnection connection = new URL("ftp://" + login + host + "/" + path + encode(zip.getName()) + ";type=i").openConnection();
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream())
      {
        Files.copy(zip.toPath(), out);
      }
      logger.log("The zip file " + zip.getName() + " has been sent to " + host + " in " + directory, true);
    }
    catch (Exception e)
    {
      logger.log("Error: sending the zip file to " + host + " failed: " + e, e);
    }
  }

  private static String encode(String s) throws Exception
  {
    return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
  }
}
