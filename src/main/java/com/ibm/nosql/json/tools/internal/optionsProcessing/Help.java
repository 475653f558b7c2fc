package com.ibm.nosql.json.tools.internal.optionsProcessing;

import com.ibm.nosql.json.resources.Messages;
import com.ibm.nosql.json.tools.NoSQLVersion;
import com.ibm.nosql.json.tools.Tool;

import java.io.PrintWriter;
import java.util.EnumMap;

/**
 * This enum provides a centralized enumeration of the valid options available for
 * obtaining general or tool specific help. Help is a special sub case of arguments
 * in that if it is encountered in the processing, then help is what is done and 
 * nothing else.
 */
public enum Help  {

  /**
   * The first name is the one shown by defaultArgumentName; matching ignores case.
   */
  ARGS("-help", "-h", "-?");
	 
  /**
   * This field contains all the allowed argument names for this enumeration
   */
  final private String[] names;

  /**
   * Construct an enumeration instance
   */
  private Help(String ... arguments) {
    names = arguments;
  }
	 
  /**
   * @return the name of the argument as supplied by the caller.
   */
  public String defaultArgumentName() {
    // Assumes at least one name; the only constant has three.
    return names[0];
  }
	 
  /**
   * Check to see if this is a request for help? This method checks for all the possible names
   * of the help argument for this help instance.
   * 
   * @param arg A potential argument to check
   * @return true if this is a request for help
   */
  public boolean isHelpRequest(String arg) {
    for (int ii=0; ii< names.length; ii++) {
      if (names[ii].equalsIgnoreCase(arg)) {
        return true;
      }
    }
    return false;
  }

  /** 
   * This method returns a description of this argument for use in the usage text.
   */
  private String usageDescription() {
    // Example: names -help, -h, -? give "[-help | -h | -?]".
    StringBuffer sb = new StringBuffer("[");
    for( int ii=0; ii < names.length-1; ii++) {
      sb.append(names[ii] + " | ");
    }
    sb.append(names[names.length-1] + "]");			
    return sb.toString();
  }
	 
  // --------- The following section contain the logic used for printing out the usage text ---------
	 
  /** This is the initial start of the Usage text */
  private static final String usageInitialBeginning = Messages.getText("USE_USAGE2");
  private static final String usageAlternateBeginning = Messages.getText("USE_OR");

  /** 
   *   These are used to indent the descriptions that are printed for each of the
   *   options. The help is indented 4 spaces
   */
  private static final String javaCommand = "java "; 
  private static final String indentForLongVersionUsageDescription = "    ";
  private static final String indentForLongVersionHelpMessage = "        ";

  /**
   * These are the indents used for printing the short format usage text
   */
  private static final String indentForCommand = "           ";
  private static final String indentForShortVersionUsageDescription = "               ";

  /**
   * Autoflush is on, so each println reaches System.out at once.
   */
  private static final PrintWriter defaultPrintWriter_ = new PrintWriter(System.out, true);
  private static final EnumMap<Tool, String> commandLineCommand;
    
  static {
    commandLineCommand = new EnumMap<Tool,String>( Tool.class );

    commandLineCommand.put(Tool.NOSQL_VERSION,"java com.ibm.nosql.json.tools.NoSQLVersion");
  }
      
  /**
   *  Print the help text (initial short help)
   */
  public static void displayHelp(Tool tool, PrintWriter printWriter) {
    // A null writer means print to standard output.
    if (printWriter == null) {
      printWriter = defaultPrintWriter_;
    }
    printWriter.println();
    // A tool with no entry in commandLineCommand prints "null" here.
    printWriter.println(usageInitialBeginning + "  " + commandLineCommand.get(tool));
    // Only NOSQL_VERSION has option lines; other tools show just the help option.
    if (Tool.NOSQL_VERSION == tool) {
      for(NoSQLVersion.DataVersionPossibleArgs toolsVersionPossibleArg : NoSQLVersion.DataVersionPossibleArgs.values()) {
        printWriter.print(helpOptionDescriptionShortVersion(toolsVersionPossibleArg.usageDescription()));
      }
    }
    printWriter.println(usageAlternateBeginning + "  " +  commandLineCommand.get(tool));
    printWriter.println(Messages.getMultiLine(Help.ARGS.usageDescription(), 
      indentForShortVersionUsageDescription, null, true));
    printWriter.println();
    printWriter.println(Messages.getText("USE_OPT_ARE"));
    if (Tool.NOSQL_VERSION == tool) {
      for(NoSQLVersion.DataVersionPossibleArgs toolsVersionPossibleArg : NoSQLVersion.DataVersionPossibleArgs.values()) {
        printWriter.print(helpOptionDescriptionFullVersion(toolsVersionPossibleArg.usageDescription(),toolsVersionPossibleArg.helpMessage()));
      }
    }
    printWriter.println(Messages.getMultiLine(Help.ARGS.usageDescription(), indentForLongVersionUsageDescription, 
        null, true));
    printWriter.println(Messages.getMultiLine(Messages.getText("USE_DISP_USAGE"), indentForLongVersionHelpMessage, 
        null, true));
    printWriter.println();
  }

  /**
   * @return a short description: the indented usageDescription followed by a newline
   */
  private static String helpOptionDescriptionShortVersion(String usageDescription) {
    StringBuilder buffer = new StringBuilder();
    // Uses '\n' rather than the platform line separator.
    buffer.append(indentForShortVersionUsageDescription).append(usageDescription).append('\n');
    return buffer.toString();
  }   
  
  /**
   * @return a full description that include the usage as well as a brief help description
   */
  private static String helpOptionDescriptionFullVersion(String usageDescription, String helpMessage)  {
    StringBuilder buffer = new StringBuilder();
    buffer.append(indentForLongVersionUsageDescription).append(usageDescription).append('\n');
    buffer.append(Messages.getMultiLine(helpMessage, indentForLongVersionHelpMessage, null, true) + "\n");
    buffer.append("\n");
    return buffer.toString();
  }	 
}
