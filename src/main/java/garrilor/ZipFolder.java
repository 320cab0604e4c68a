package garrilor;

import java.io.File;

/**
This class supervises the creation of a temp folder used during the collection process
**/
public class ZipFolder
{
  public static final  String SHORT_COPYRIGHT_STRING =
     "(c) Copyright IBM Corporation 2005, 2008";

  public static final String SCCSID = "@(#) MQMBID sn=p943-001-250813.2 su=4ccc58ef4ad72edebab850c9cef04037b8b261ad pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/ZipFolder.java";


  public static final  String LONG_COPYRIGHT_STRING =
     "Licensed Materials - Property of IBM " +
     "63H9336 " +
     "(c) Copyright IBM Corp. 2005, 2008. All Rights Reserved. " +
     "US Government Users Restricted Rights - Use, duplication or disclosure " +
     "restricted by GSA ADP Schedule Contract with IBM Corp.";


  private static String temp_dir;  // Holds the name of the temporary directory
  /**
   * All state here is static, so every instance shares one directory; valid is read by isOk,
   * toString and getHandle and reflects the last constructor call.
   */
  private static boolean valid;
  private static boolean created; // Keep track of who created the temp dir

  /**
   * Set only by validateTempDir, so validateTempDir must run before createInstanceOf or destroy,
   * which both read it.
   */
  private static File f_td;

  private static Logger logger = null;

  /**
   *   Constructor is private so that no instances are made - everyone must call createInstanceOf
   */
  private ZipFolder(final String temp_dir)
  {
    // Decide if the temp directory passed in will work

    valid = createTempDir(temp_dir);

    // On failure temp_dir keeps its previous value; toString and getHandle then return "" and null
    // instead.
    if (valid)
    {
      ZipFolder.temp_dir = temp_dir;
    }
  }

  private static boolean isOk()
  {
    return valid;
  }

  /**
  Create and return an instance of a temp dir. Validates if the dir can be created
  @return the instance of the temporary dir. Returns null if the dir could not be created
  @param tempDir - the temp dir to use
  **/
  public static ZipFolder createInstanceOf(final String tempDir)
  {
    // validateTempDir also sets the logger, so this only matters if it was not called first.
    if (logger == null)
    {
      logger = Logger.getInstanceOf();
    }

   ZipFolder zf = new ZipFolder(tempDir);

    // isOk reads the static flag that the constructor just set, so the check must stay directly
    // after construction.
    if (isOk())
    {
      return zf;
    }

    return null;
  }

  /**
  Return the name of the temp dir
  **/
  public String toString()
  {
    if (isOk()) {
      return temp_dir;
    }

    return "";
  }

   /**
   Return the temp File corresponding to the temp dir
   **/
   public File getHandle()
   {
    if (isOk()) {
      return f_td;
    }

    return null;
   }

  /**
  Delete the contents of the temp dir, ensuring the zip file is not deleted also.
  **/
  public static void destroy(final String excludePath)
  {
    // Delete the parts of the tree known to be created by the tool.
    File configFile = new File(f_td.getPath() + File.separator + "autopdzip" + File.separator + "autopd" + File.separator +
            "autopd-collection-environment-v2.xml");

      // Deepest entry first: File.delete fails on a non-empty directory, so the config file must
      // go before autopd, and autopd before autopdzip. deleteOnExit retries when the JVM ends.
      if (configFile.exists()) {
          if ( !configFile.delete() ) {
              logger.log("failed to delete " + configFile.getName(), true);
              configFile.deleteOnExit();
          }
      }


      File autopdDir = new File(f_td.getPath()+File.separator+"autopdzip"+File.separator+"autopd");
      if ( autopdDir.exists() ) {
          if ( !autopdDir.delete() ) {
              logger.log("failed to delete " + autopdDir.getName(), true);
              autopdDir.deleteOnExit();
          }
      }

      File autopdzipDir = new File(f_td.getPath()+File.separator+"autopdzip");
      if ( autopdzipDir.exists() ) {
          if ( !autopdzipDir.delete() ) {
              logger.log("failed to delete " + autopdzipDir.getName(), true);
              autopdzipDir.deleteOnExit();
          }
      }

    // Recursively delete all other parts of this directory tree except the excluded path.
      File[] files = f_td.listFiles();
      if ( null != files )
      {
          for (int i = 0; i < files.length; i++)
          {
             // Built exactly as the caller builds excludePath; the match is a plain string
             // compare, so a differently spelled path to the same file is deleted.
             String path = f_td.getPath() + File.separator + files[i].getName();
             if ( !path.equals(excludePath) )
             {
                File f = new File(path);
                if (f.exists())
                {
                   ZipFolder.delete(f);
                 }
             }
          }
      }

      files = f_td.listFiles();
      if ( null != files )
      {
          // The directory survives whenever anything is left, for example the excluded zip file.
          if ( files.length == 0 )
          {
             // Only delete the directory we created - not one that already existed.
              if ( created )
              {
            	  if ( !f_td.delete() ){
            		  logger.log("failed to delete " + f_td.getName(), true);
            	 }
              }
          }
      }

  }

  /**
  Traverse a directory and delete all the files in it. Called recursively, will
  delete the directory itself on completion.
  **/
  private static void delete(File f)
  {
    // Children are removed first so the directory is empty by the time it is deleted itself.
    if (f.isDirectory()) {
      File[] files = f.listFiles();
      for (File file : files) {
        delete(file);
      }
    }

    // Delete it now
    if ( !f.delete() ){
      logger.log("Failed to delete file: " + f, true);
    }
  }

  /*
  ** Validate that the work directory is a valid "empty" directory! It is critical
  ** that the old style recursive delete does not wrack someone's filing system....
  */
  public static void validateTempDir(String dir) throws Exception
  {
  	// Sets f_td, which createTempDir and destroy rely on.
  	logger=Logger.getInstanceOf();
    f_td = new File(dir);
    if(f_td.exists())
    {
      // the directory exists, but is it a directory?
      if(!f_td.isDirectory()) {
         throw new Exception("Work Directory ("+dir+") is not a valid directory!");
      }
      else
      {
        // it is a directory, but is it empty?
        File[] files = f_td.listFiles();
        // Any entry at all is rejected, so destroy's recursive delete can only remove what this
        // tool put there.
        if(files.length>0)
        {
          throw new Exception("Work Directory ("+dir+") must be empty to prevent\n"+
                                "accidental file deletion!");
        }
        logger.log("ZipFolder", "work directory ("+dir+") exists but is empty. Dir is valid.");
      }
    }
    else
    {
      logger.log("ZipFolder", "work directory ("+dir+") is valid...");
    }
  }

  /**
  Function to create the temp directory and record who made it. It checks if the directory
  exists, and only creates the directory if it does not, so that destroy does not
  delete a directory someone else used.
  **/
  private static boolean createTempDir(final String temp_dir)
  {
    // mkdirs also creates missing parents. created is set even if mkdirs fails; in that case valid
    // is false and createInstanceOf returns null.
    if (!f_td.exists()) {
      logger.log("ZipFolder", "creating work directory ("+temp_dir+")");
      valid = f_td.mkdirs();
      created = true;
    }
    else
    {
      // An existing directory is accepted because validateTempDir has already required it to be
      // empty.
      valid = true;
      created = false;
    }

    return valid;
  }
}
