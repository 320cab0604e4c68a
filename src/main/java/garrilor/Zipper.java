/*
 * Runs the whole collection: command-line options are read into a CommandLineArguments, the zip
 * name gets the local host name appended, a work directory is set up through ZipFolder, and a
 * ZipFile and Registry are created. The XML input file, and then any custom file, is parsed by one
 * myHandler, and the work directory's section folders, an autopd descriptor, the input XML files
 * and console.log are added to the zip. On success the zip is closed, the work tree is destroyed
 * except for the zip, and the zip is optionally sent by FTP. Failures end the process with exit
 * code 21 (parameters or zip creation), 22 (work directory), 24 (invalid -qmlist or XML parsing)
 * or 25 (zip writing).
 */
package garrilor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
Entry point of the collection process: parses the XML input and builds the zip file
**/
public class Zipper
{
  public static final  String SHORT_COPYRIGHT_STRING =
     "(c) Copyright IBM Corporation 2005, 2021";

  /**
   * Besides identifying the source, this value is written as toolVersion into the autopd
   * descriptor that main adds to the zip.
   */
  public static final String SCCSID = "@(#) MQMBID sn=p943-001-250813.2 su=4ccc58ef4ad72edebab850c9cef04037b8b261ad pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/Zipper.java";


  public static final  String LONG_COPYRIGHT_STRING =
     "Licensed Materials - Property of IBM " +
     "63H9336 " +
     "(c) Copyright IBM Corp. 2005, 2017. All Rights Reserved. " +
     "US Government Users Restricted Rights - Use, duplication or disclosure " +
     "restricted by GSA ADP Schedule Contract with IBM Corp.";

  /**
   * These public statics stay null until main assigns them after argument parsing.
   */
  public static String XML_FILE_NAME; // default xml file
  public static String SECONDARY_XML_FILE_NAME;  // user supplied extra xml file
  public static String ZIP_FILE_NAME;
  public static String WORK_DIRECTORY_NAME;
  /**
   * Set from getCustomInputSupplied; when true, the secondary file is parsed by the same handler
   * after the primary one and is also added to the zip.
   */
  public static boolean MULTIPLE_INPUTS = false; // XML_FILE_NAME and SECONDARY_XML_FILE_NAME

  /**
   * Printed for -help or -? and after any parameter error when not running on the appliance.
   */
  private static void showHelp(){
    System.out.println("");
    System.out.println("General parameters:");
    System.out.println("-inputfile file       : fully qualified name of the XML input file");
    System.out.println("-custominput file     : fully qualified name of an additional XML input file");
    System.out.println("-zipfile file         : name of the zip output file");
    System.out.println("-outputdir dir        : provide the destination path of the zip file");
    System.out.println("-workdirectory dir    : fully qualified name of an empty work directory");
    System.out.println("-section name,name    : execute named sections from comma separated list in XML");
    System.out.println("-qmlist qm,qm         : run commands only for those QMs supplied");
    System.out.println("-noqmdata             : omit queue manager data collection. It is not valid to supply both -qmlist and -noqmdata");
    System.out.println("-timeout secs         : timeout period for commands in seconds (0 indefinite)");
    System.out.println("-demo                 : list commands which would have been processed and files which would have been gathered");
    System.out.println("-v                    : verbose output into console log");
    System.out.println("-ftp <IBM|custom>     : ftp the zip file on completion");
    System.out.println("      IBM             -Send file straight to IBM (requires -pmrno or -caseno)");
    System.out.println("      custom          -Send the file to a user provided location");
    System.out.println("");
    System.out.println("For use with -ftp IBM:");
    System.out.println("-pmrno pmrNumber      : provide a PMR number for the file name");
    System.out.println("-caseno caseNumber    : provide a case number for the file name");
    System.out.println("                      [ only one of either -pmrno or -caseno may be supplied ]");
    System.out.println("");
    System.out.println("For use with -ftp custom:");
    System.out.println("-ftpserver server     : name of server to be used for the ftp connection");
    System.out.println("-ftpusername username : username to be used for the ftp connection");
    System.out.println("-ftppassword password : password to be used for the ftp connection");
    System.out.println("-ftpdirectory path    : directory to be used for the ftp connection");
    System.out.println("");
    System.out.println("Other options: ");
    System.out.println("-help                 : provide simple help");
    System.out.println("-sub                  : Shows what keywords will be substitued in the xml");
  }

  /**
   * Appliance variant of the help: it leaves out the input, zip, output and work directory options
   * and -sub.
   */
  private static void applianceshowHelp(){
    System.out.println("");
    System.out.println("General parameters:");
    System.out.println("-section name,name    : execute named sections");
    System.out.println("-qmlist qm,qm         : run commands only for those QMs supplied");
    System.out.println("-noqmdata             : omit queue manager data collection. It is not valid to supply both -qmlist and -noqmdata");
    System.out.println("-timeout secs         : timeout period for commands in seconds (0 indefinite)");
    System.out.println("-demo                 : list commands which would have been processed and files which would have been gathered");
    System.out.println("-v                    : verbose output into console log");
    System.out.println("-ftp <IBM|custom>     : ftp the zip file on completion");
    System.out.println("      IBM             -Send file straight to IBM (requires -pmrno or -caseno)");
    System.out.println("      custom          -Send the file to a user provided location");
    System.out.println("");
    System.out.println("For use with -ftp IBM:");
    System.out.println("-pmrno pmrNumber      : provide a PMR number for the file name");
    System.out.println("-caseno caseNumber    : provide a case number for the file name");
    System.out.println("                      [ only one of either -pmrno or -caseno may be supplied ]");
    System.out.println("");
    System.out.println("For use with -ftp custom:");
    System.out.println("-ftpserver server     : name of server to be used for the ftp connection");
    System.out.println("-ftpusername username : username to be used for the ftp connection");
    System.out.println("-ftppassword password : password to be used for the ftp connection");
    System.out.println("-ftpdirectory path    : directory to be used for the ftp connection");
    System.out.println("");
    System.out.println("Other options: ");
    System.out.println("-help                 : provide simple help");
  }

  /**
   * Only prints the placeholder list; main returns straight after calling it, so no collection
   * takes place.
   */
  private static void showSubstitution() {
    System.out.println("The following values will be substituted in the XML file(s):");
    System.out.println("ZIP::     - Location of Zip File");
    System.out.println("WorkDir:: - Temp Dir where all files are zipped from");
    System.out.println("MQ::      - MQ install path");
    System.out.println("MQD::     - MQ Data install path");
    System.out.println("MQBIN::   - MQ bin path");
    System.out.println("QM::      - Queue Manager name");
    System.out.println("SQM::     - Safe Queue Manager name for files");
    System.out.println("QML::     - Queue Manager logs location");
    System.out.println("QMB::     - Queue Manager backup logs location");
    System.out.println("QMD::     - Queue Manager data location");
    System.out.println("QME::     - Queue Manager ephemeral prefix");
    System.out.println("QMS::     - Queue Manager sockets prefix");
    System.out.println("WLP::     - Liberty Profile location");
    System.out.println("WLPD::    - Liberty Profile data location");
  }

  public static void main(String[] args) throws Exception
  {
    // Kept so that each failure path can end the process with its own exit code.
    Runtime r = Runtime.getRuntime();
   Logger logger = new Logger();


    if (!logger.isMQAppliance()) {
      // if not on the appliance notify we are running
      logger.log("garrilor", "garrilor starts...", true);
    }

    CommandLineArguments optionsSet = new CommandLineArguments(logger);

    // Cope with command line arguments
    try
    {
      // Each argument starting with '-' is a key, and the argument after it is its value unless
      // that one also starts with '-'. Example: "-v -zipfile out.zip" gives key v with value "",
      // then key zipfile with value out.zip.
      String key    = "";
      String value  = "";

      for (int i = 0; i < args.length; i++)
      {
        key   = args[i];
        value = "";

        // The last argument has no successor, so its value stays "".
        if ((i + 1) < args.length)
        {
          value = args[++i];
          /*
          ** If the new next sequence is not a value but an option - need to pick it up at the top loop
          */
          if (!value.isEmpty() && '-' == value.charAt(0))
          {
            // Steps back so the option just read as a value is taken as the next key on the next
            // pass.
            i--;
            value = "";
          }
        }

        // An empty argument makes charAt(0) throw; that Throwable lands in the catch below, which
        // shows help and exits with 21.
        if ('-' == key.charAt(0))
        {
          key = key.substring(1);
            // Help and -sub return at once, so any arguments after them are never parsed.
            if ( "help".equals(key) || "?".equals(key) )
            {
               if (logger.isMQAppliance()) {
                  applianceshowHelp();
               }
               else {
                showHelp();
               }
               return;
            }
          if ( "sub".equals(key))
          {
              showSubstitution();
              return;
          }
          // Flags such as -v or -demo arrive here with an empty value.
          optionsSet.add(key, value);
        }
        else
        {
          // Bare words are rejected rather than ignored, which ends in the help text and exit 21.
          throw new Exception("key does not start with a '-': " + key);
        }
      }

      // The default section "defs" is added only when the options report that defaults apply and
      // that all sections were not requested.
      if (optionsSet.processDefaultSections())
      {
        // -section was not seen, but -sections was NOT specific either
        if (!optionsSet.processAllSections())
        {
          // "defs" is hard-coded as the default section of the xml file
          optionsSet.add("section","defs");
        }
      }


      // Any inconsistency found here is thrown and handled by the same catch as the parsing
      // errors.
      optionsSet.check();
    }
    catch(Throwable thr)
    {
      // problem with the parameters
      logger.log("Error: "+thr.getMessage(), true);
      if (logger.isMQAppliance()) {
          applianceshowHelp();
      }
      else {
         showHelp(); // show command sysntax
      }
      // Exit code 21 marks a command-line parameter error.
      r.exit(21); // command line parameter error
    }

    MULTIPLE_INPUTS = optionsSet.getCustomInputSupplied();

    XML_FILE_NAME = optionsSet.getInputFile();
    if (MULTIPLE_INPUTS) {
      SECONDARY_XML_FILE_NAME = optionsSet.getCustomInputFile();
    }
    String zip_filename = optionsSet.getZipFile();

    try {
    	// Example: "out.zip" on host box1 becomes "out-box1.zip", and "out" also becomes
    	// "out-box1.zip"; text from the first ".zip" onward is dropped. If the host name cannot be
    	// found, the name stays as supplied, because the assignment never runs.
    	String local_hostname = "-" + (InetAddress.getLocalHost()).getHostName();

    	int endIndex = (zip_filename.contains(".zip")) ? zip_filename.indexOf(".zip") : zip_filename.length();
    	zip_filename = zip_filename.substring(0, endIndex) + local_hostname + ".zip";
    } catch (Exception e) {
    	logger.log("Warning: unable to determine hostname, using default name for zip file", true, false);
    }

    ZIP_FILE_NAME = zip_filename;
    WORK_DIRECTORY_NAME = optionsSet.getWorkDirectory();

    ZipFile zf = null;

    // createInstanceOf returns null when the work directory could not be used or created, which
    // leads to exit code 22.
    ZipFolder tempDir = ZipFolder.createInstanceOf(WORK_DIRECTORY_NAME);
    if (tempDir == null)
    {
    	logger.log("Error: creating work directory ("+WORK_DIRECTORY_NAME+") failed!",true);
      r.exit(22); // failed to create work directory
    }

    // Initialise the logger with the path of the work file
    logger.setFile(WORK_DIRECTORY_NAME);

    try {
      // The zip is opened on the final name, host suffix included; a failure here also exits with
      // 21.
      zf = new ZipFile(new File(ZIP_FILE_NAME),
                        optionsSet);
    }
    catch(Exception e)
    {
      logger.log("Error: creating zip file ("+ZIP_FILE_NAME+") "+e.getMessage(), e);
      r.exit(21);
    }

    // If the Registry constructor fails with any other message, the error is logged and processing
    // continues with registry still null, which is then passed to the handler.
    Registry registry = null;
    String emsg;

    try
    {
      registry = new Registry(tempDir,optionsSet);
    }
    catch(Exception e)
    {
      emsg = e.getMessage();

      // The exact message text is the only thing that separates an invalid -qmlist (exit 24) from
      // other service errors.
      if ("Missing QM found in -qmlist".equals(emsg))
      {
         logger.log("garrilor", "garrilor exit, invalid options specified", true);
         r.exit(24); // garrilor failed due to invalid options specified
      }
      else
      {
         emsg = "garrilor: common services error " + emsg;
         logger.log(emsg,e);
       }
    }

    //
    // Now process the xml file using the handler
    // outputting commands as they are found
    //
    SAXParserFactory spf = SAXParserFactory.newInstance();
    SAXParser sp = null;

    myHandler admin = null;
    try
    {
      // Do not resolve external entities in the input files
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      sp = spf.newSAXParser();
      logger.log("using xml_file = "+XML_FILE_NAME);
      admin =
            new myHandler(tempDir, registry, zf,
                          optionsSet, logger);
      // One handler instance parses both files, so the sections it records from the primary file
      // are still there when the secondary file is parsed and when getSectionsUsed is read below.
      sp.parse(new File(XML_FILE_NAME),admin);
      if (MULTIPLE_INPUTS) {
        logger.log("using secondary_xml_file = "+SECONDARY_XML_FILE_NAME);
        sp.parse(new File(SECONDARY_XML_FILE_NAME),admin);
      }
    }
    catch(Exception e)
    {
      logger.log("garrilor: error: XML parser has failed: "+e.getMessage(),e);
      // Any setup or parsing failure ends with exit code 24 before anything is added to the zip.
      r.exit(24);
    }

    // The OS/400 flag is passed to every addFiles call below.
    boolean OnOS400 = false;
    if (Registry.OS_NAME.equals("OS/400"))
        OnOS400 = true;

    /*
    ** Iterate through all the section items in the XML and add the files to the zip file
    */
    if (admin != null)
    {
      // Each name in the recorded sections list is a subfolder of the work directory and is added
      // to the zip; empty names from the list are skipped.
      CommaSeparatedList commaSeparatedList =  new CommaSeparatedList(admin.getSectionsUsed().toString());
      Iterator<String> iterator = commaSeparatedList.iterator();
      while(iterator.hasNext())

      {
          String name = iterator.next();
          if (0 != name.length())
              zf.addFiles(new File(WORK_DIRECTORY_NAME + File.separator + name),true,true,true,"",OnOS400,name,null);
      }
    }

    // Only the result of this call decides between the success and failure paths. The last
    // argument names console.log, which is added separately near the end in its final state.
    boolean ok = zf.addFiles(tempDir.getHandle(),true,false,false,"",OnOS400,"","console.log");

    // These relative paths match the ones ZipFolder.destroy deletes by name before clearing the
    // rest of the work directory.
    String AUTOPD_ZIP_FOLDER = "autopdzip";
    String AUTOPD_FOLDER = AUTOPD_ZIP_FOLDER + File.separator + "autopd";
    String CONFIG_FILE = AUTOPD_FOLDER + File.separator + "autopd-collection-environment-v2.xml";

    // A failure to write the descriptor is reported only off the appliance, and collection goes on
    // either way.
    try {
    	// create folder set
    	new File(tempDir.toString() +File.separator + AUTOPD_FOLDER).mkdirs();
        // create config file
        FileOutputStream fos = new FileOutputStream(tempDir.toString() + File.separator + CONFIG_FILE);
        PrintStream ps = new PrintStream(fos);
        ps.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        ps.println("<collectionEnvironmentInfo         ");
        ps.println("  pluginTaxonomyId=\"SSFKSJ\" ");
        ps.println("  toolName=\"runmqras\"");
        ps.println("  toolVersion=\"" + SCCSID + "\"");
        ps.println("  xmlns=\"http://www.ibm.com/autopd/collectionEnvironment\"");
        ps.println("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
        ps.println("  xsi:schemaLocation=\"http://www.ibm.com/autopd/collectionEnvironment ../autoPD-collection-env.xsd \">");
        ps.println("</collectionEnvironmentInfo>");
        ps.flush();
        ps.close();
        fos.close();
    } catch(Exception e) {
    	if (!logger.isMQAppliance()) {
    		// Not on Appliance so issue message
	        logger.log("garrilor: error: Cannot produce autopd config file: " + e.getMessage(),e);
    	}
    }

    // The config file is stored under its relative path as the entry name; the other single-file
    // additions pass null.
    zf.addFile(tempDir.toString() + File.separator + CONFIG_FILE,CONFIG_FILE,true,true,false);

    // Add the xml file into the zip locally (this also adds the
    // custom_xml_file if it exists)
    try
    {
      // The input files are stored so the collected data can be matched with the instructions that
      // produced it; a failure is logged without ending the run.
      zf.addFile(XML_FILE_NAME,null,true,false,false);
      if (MULTIPLE_INPUTS) {
        zf.addFile(SECONDARY_XML_FILE_NAME,null,true,false,false);
      }
    } catch(Exception e)
    {
      logger.log("Failed to add xml file(s) to zip file due to: "+e.getMessage(), e);
    }

    // Also add the console.log in its final state
    zf.addFile(WORK_DIRECTORY_NAME + File.separator + "console.log",null,true,false,false);

    // normal processing has ended, check we wrote the zip file successfully
    if (ok)
    {
        if (logger.isMQAppliance()) {
          logger.disableOverwriteState();
          logger.log("runmqras has successfully finished.", true);
          logger.log("The zip file can be found at " +
          "mqdiag://" + ZIP_FILE_NAME.substring(ZIP_FILE_NAME.lastIndexOf("/") + 1) +
          "\n", true);
        }
        else
        {
          logger.log("garrilor has successfully finished", true);
          logger.log("The zip file can be found at "+ZIP_FILE_NAME+"\n", true);
        }
      // Free the zip File
      zf.close();
      // The zip and the logger are closed before destroy, because destroy deletes files from the
      // work directory, console.log among them.
      logger.close();

      // The zip path is excluded by exact string match against each direct child of the work
      // directory, so a zip written inside the work directory survives.
      ZipFolder.destroy(zf.getFilename()); // delete the temp folder structure, keeping the zip file

      /*
      * If the user specified the -ftp option, send the output file to the IBM or the supplied
      * custom location.
      */
      if (optionsSet.isToFtp())
      {
        // Defaults for the IBM destination, used unchanged unless the custom mode is selected.
        String ftpHost = "ftp.ecurep.ibm.com";
        String ftpUsername = "anonymous";
        String ftpPassword = "";
        String ftpDirectory = "toibm/websphere";

        // In custom mode the server, user name and password each fall back to the defaults above
        // when null or empty, while the directory falls back to "." instead of the IBM folder.
        if (optionsSet.isCustom()) {
          ftpHost = (optionsSet.getFtpServer() != null
                     && !"".equals(optionsSet.getFtpServer()))
                     ? optionsSet.getFtpServer() : ftpHost;
          ftpUsername = (optionsSet.getFtpUsername() != null
                         && !"".equals(optionsSet.getFtpUsername()))
                         ? optionsSet.getFtpUsername() : ftpUsername;
          ftpPassword = (optionsSet.getFtpPassword() != null
                         && !"".equals(optionsSet.getFtpPassword()))
                         ? optionsSet.getFtpPassword() : ftpPassword;
          ftpDirectory = ".";
          ftpDirectory = (optionsSet.getFtpDirectory() != null
        		         && !"".equals(optionsSet.getFtpDirectory()))
        			     ? optionsSet.getFtpDirectory() : ftpDirectory;
        }

        // The upload runs after the work tree has been removed, using the zip file's name.
        FTPClient ftpclient = new FTPClient(ftpHost,
                                            ftpUsername,
                                            ftpPassword,
                                            ftpDirectory,
                                            zf.getFilename(),
                                            logger);
        ftpclient.ftpFile();
      }
    }
    else
    {
      // On failure destroy is not called, so the collected files stay in the work directory, and
      // the run ends with exit code 25.
      logger.log("garrilor has finished but failed to write compressed file", false);
      if (logger.isMQAppliance()) {
        logger.disableOverwriteState();
        logger.log("runmqras finished with errors. Do you have enough space in mqdiag folder?", true);
        logger.log("These files will be left in " +
        		"mqdiag://" + WORK_DIRECTORY_NAME.substring(WORK_DIRECTORY_NAME.lastIndexOf("/") + 1) +
        		"\n", false);
      }
      else
      {
        logger.log("These files will be left in "+WORK_DIRECTORY_NAME, true);
      }
      logger.close();
      r.exit(25); // garrilor failed to create zip file
    }
  }
}
