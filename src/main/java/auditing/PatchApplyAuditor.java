/*
 * Checks that every bug number listed under base_bugs in a patch inventory XML file also appears
 * as a bug id under bugs in a product inventory XML file. main first parses name=value arguments,
 * which also opens a file logger and takes the component and patch identifiers from the patch
 * inventory file's path. It then collects the patch bug numbers and scans the product inventory
 * for each one. Any missing bug is logged, a "component:patch:PATCH_NOT_FOUND" line is printed and
 * the process exits with code 2. Bad input or parse errors exit with code 1. parseInput must run
 * first, because it fills InputTable, compName, patchId and the logger that every later step uses.
 */
package auditing;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PatchApplyAuditor {
	/**
	 * Holds the three recognised inputs under fixed keys; each starts as the string "false" until
	 * an argument replaces it.
	 */
	private Hashtable<String, String> InputTable;
    private Logger mylogger;
    private int EXIT_CODE_FAILURE=1;
    private int EXIT_CODE_PATCH_NOT_FOUND=2;
    private String SEPARATOR=File.separator;
    private String compName=null;
    private String patchId=null;
    private String strlog_file=null;
	
	/**
	 * Filled by populatePatchFromInventoryFileToList and passed back to searchPatchInInventory as
	 * its argument.
	 */
	private List<String> bugList;
	private List<String> invBugList;

	public static void main(String[] args) {
		PatchApplyAuditor auditor = new PatchApplyAuditor();
		auditor.parseInput(args);
		// The patch list must be built before the product inventory is searched.
		auditor.searchPatchInInventory(auditor.populatePatchFromInventoryFileToList());
		// Reached only when every bug was found, since every failure path calls System.exit first.
		auditor.deleteEmptyLogFile();
	}
	
	//delete the log file if it is empty
	private void deleteEmptyLogFile() {
		File log_file = new File(strlog_file);		
		// A zero length means the logger wrote no record, so an audit that passes leaves no log
		// behind.
		if (log_file.length() == 0) {
			log_file.delete();
		}
	}


    /**
     * Nested scan costs patch bugs times product bugs comparisons; each patch bug is counted
     * separately, so a duplicate number that is missing is logged twice.
     */
    private void searchPatchInInventory(List<String> BugNo_fromParsing) {    
		String productInventoryFile=InputTable.get("productInventoryFile");
        int patchNotFound=0;
        
        try {
		     SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		     //do not resolve external entities or DTDs from the inventory file
		     saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		     saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		     saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		     SAXParser saxParser = saxParserFactory.newSAXParser();
		     invBugList = new ArrayList<String>();
		    
		      DefaultHandler handler = new DefaultHandler() {
			        // True only between a bugs start and end tag, so bug elements outside bugs are
			        // ignored; tag names are compared case-insensitively through qName.
			        boolean bugs_Start = false;	      
			     
			        public void startElement(
			                String uri,
			                String localName,
			                String qName,
			                Attributes attributes) throws SAXException {
			        	if (qName.equalsIgnoreCase("bugs"))
			        		bugs_Start = true;
			        	if (bugs_Start && qName.equalsIgnoreCase("bug")) {
			        		// getValue yields null when the id attribute is absent, and that null
			        		// is kept in the list.
			        		invBugList.add(attributes.getValue("id"));
			        	}	
			        }
			     
			        public void endElement(
			                String uri,
			                String localName,
			                String qName) throws SAXException {	        	
			        	if (qName.equalsIgnoreCase("bugs")) {
			        		bugs_Start = false;
			        	} 
			        }

		      };

		      saxParser.parse(productInventoryFile, handler);     
		      int patchFound_int=0;
		      // Example: patch bugs [101, 102] and product ids [102] give one SEVERE record for
		      // 101, patchNotFound becomes 1, and the run exits with code 2.
		      for(int i=0;i<BugNo_fromParsing.size();i++) {
		    	  patchFound_int=0;
		    	  for(int j=0;j<invBugList.size();j++) {
			    	  // Ids match with exact, case-sensitive equality. A patch bug with no number
			    	  // and a product bug with no id never match.
			    	  if (invBugList.get(j) != null && invBugList.get(j).equals(BugNo_fromParsing.get(i))) {
			    		  patchFound_int=1;
			    		  break;
			    	  }
			    	}
		    	  if(patchFound_int==0){
		    		  patchNotFound++;      			  
        			  mylogger.log(Level.SEVERE,BugNo_fromParsing.get(i)+" not present in "+productInventoryFile);
		    	  }		      
		      }
		      //if bug number is not present, we do the below
		      if (patchNotFound>0) {
		    	  mylogger.log(Level.INFO, "Input arguments : patchInventoryFile = "+InputTable.get("patchInventoryFile"));
		    	  mylogger.log(Level.INFO, " productInventoryFile = "+ InputTable.get("productInventoryFile"));
		    	  mylogger.log(Level.INFO, " auditLogDir = " + InputTable.get("auditLogDir"));
		    	  mylogger.log(Level.INFO, "Bug list from lsinventory: "+invBugList.toString());
		    	  mylogger.log(Level.INFO, "Bug list from patch inventory file: "+BugNo_fromParsing.toString());
			      // compName and patchId are the path segments chosen in start_log.
			      System.out.println((compName+":"+patchId+":PATCH_NOT_FOUND").trim());
		    	  System.exit(EXIT_CODE_PATCH_NOT_FOUND);
		    	}
		      
	    }catch (Exception e)
	    { 
	    	e.printStackTrace();
	    	System.exit(EXIT_CODE_FAILURE);
	    }
	 }
    
	
	/**
	 * Returns the bug numbers in document order; a file with no base_bugs element gives an empty
	 * list, and then nothing can be reported missing.
	 */
	private List<String> populatePatchFromInventoryFileToList() {
		//Parsing xml file
		String patchInventoryFile=InputTable.get("patchInventoryFile");
		
        try {
		     SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		     //do not resolve external entities or DTDs from the inventory file
		     saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		     saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		     saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		     SAXParser saxParser = saxParserFactory.newSAXParser();
		     bugList = new ArrayList<String>();
		    
		      DefaultHandler handler = new DefaultHandler() {
			        // Scopes bug collection to base_bugs in the same way as the bugs flag in the
			        // product handler.
			        boolean base_bugStart = false;	    		      
		     
			        public void startElement(
			                String uri,
			                String localName,
			                String qName,
			                Attributes attributes) throws SAXException {
			        	if (qName.equalsIgnoreCase("base_bugs")) 
			        		base_bugStart = true;			           
			        	if (base_bugStart && qName.equalsIgnoreCase("bug")) {
			        		// Reads the "number" attribute here, whereas the product file uses
			        		// "id".
			        		bugList.add(attributes.getValue("number"));
			        	}	
			        }
			     
			        public void endElement(
			                String uri,
			                String localName,
			                String qName) throws SAXException {			        	
			        	if (qName.equalsIgnoreCase("base_bugs")) { 			        		
			        	base_bugStart = false;
			        	} 
			        }

		      };

		      saxParser.parse(patchInventoryFile, handler);
		      
		      
	    }catch (Exception e)
	    { 
	    	e.printStackTrace();
	    	System.exit(EXIT_CODE_FAILURE);
	    }

       // Only reached after a successful parse, because a parse failure has already exited.
       return bugList;
    }
    
    //Sets up the file logger
    private void start_log() {
	    String logDir=InputTable.get("auditLogDir"); 
        String fullpatchInventoryfile=new File(InputTable.get("patchInventoryFile")).getAbsolutePath();
        //below we are trying to find the component and patch name in case of NOT_FOUND
        String[] splitStr = fullpatchInventoryfile.split(Pattern.quote(SEPARATOR));
        compName=splitStr[splitStr.length-6];
        patchId=splitStr[splitStr.length-4];
        // One log per patch id; the log directory must already exist, or FileHandler fails.
        strlog_file = logDir+File.separator+patchId+"_audit.log";
        try {
	        // getLogger returns the shared logger of that name, and each call to start_log adds
	        // one more handler to it.
	        mylogger = Logger.getLogger("mylog");
	        FileHandler fh;
	        // Append is false, so an earlier log for the same patch id is overwritten.
	        fh = new FileHandler(strlog_file,false);    
	        mylogger.addHandler(fh);
	        mylogger.setLevel(Level.ALL);
	        fh.setFormatter(new SimpleFormatter()); 
	        // Keeps records out of the console so they go only to the audit file.
	        mylogger.setUseParentHandlers(false);   
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	System.exit(EXIT_CODE_FAILURE);
	        }
        }
	
	
    
	//This function takes the input parameters and does a bit of headstart on validating the input
    private void parseInput (String [] args) {    	
      InputTable= new Hashtable<String, String>();
      //default all inputs to "false" in case they are not passed
      InputTable.put("patchInventoryFile", "false");
      InputTable.put("productInventoryFile", "false");
      InputTable.put("auditLogDir", "false");
      
      try {   
	      //get the input parameters
	      for(int arg_idx=0;arg_idx<args.length;arg_idx++) {
	    	  // Arguments without "=" are skipped, and the split limit of 2 keeps any later "=" in
	    	  // the value. Example: "-auditLogDir=/x=y" gives key "-auditLogDir" and value "/x=y".
	    	  if (args[arg_idx].contains("=")) {
	    		  String[] splittedArg = args[arg_idx].split("=", 2);	    		  
	    		  String key=splittedArg[0].trim();
	    		  String value=splittedArg[1].trim();
	    		  // A key is accepted only while its value is still "false", so the first
	    		  // occurrence of each option wins.
	    		  if (key.equalsIgnoreCase("-patchInventoryFile") && InputTable.get("patchInventoryFile").equalsIgnoreCase("false")) 
	    			  InputTable.put("patchInventoryFile", value);
	    		  if (key.equalsIgnoreCase("-productInventoryFile") && InputTable.get("productInventoryFile").equalsIgnoreCase("false")) 
	    			  InputTable.put("productInventoryFile", value);
	    		  if (key.equalsIgnoreCase("-auditLogDir") && InputTable.get("auditLogDir").equalsIgnoreCase("false")) 
	    			  InputTable.put("auditLogDir", value);
	    	  }
	      }
	      System.out.println("Dict ---->"+InputTable.toString());
	      // Runs before the file checks so that their failures can be logged. It also needs
	      // auditLogDir to already point at a writable directory.
	      start_log();
		      //Check if the input files are accessible 
	      if (!new File(InputTable.get("patchInventoryFile")).isFile()) {
	    	  System.out.println(InputTable.get("patchInventoryFile")+" is not accessible. Please check the same and retry");		    	  
	    	  mylogger.log(Level.SEVERE, InputTable.get("patchInventoryFile")+" is not accessible. Please check the same and retry"); 
	    	  throw new FileNotFoundException();
	      }
	      
	      if (!new File(InputTable.get("productInventoryFile")).isFile()) {
	    	  System.out.println(InputTable.get("productInventoryFile")+" is not accessible. Please check the same and retry");	
	    	  mylogger.log(Level.SEVERE, InputTable.get("productInventoryFile")+" is not accessible. Please check the same and retry"); 
	    	  throw new FileNotFoundException();
	      }
	      
	      // Unlike the two file checks, a missing log directory is recorded only in the log and
	      // not printed.
	      if (!new File(InputTable.get("auditLogDir")).exists()) {
	    	  mylogger.log(Level.SEVERE, InputTable.get("auditLogDir")+" is not accessible. Please check the same and retry");
	    	  throw new FileNotFoundException();
	      }
	      
	      if (InputTable.get("patchInventoryFile").equalsIgnoreCase("false") ||
	        	InputTable.get("productInventoryFile").equalsIgnoreCase("false") ) {
	    		  help();
	      }
	      //log the command that triggered the auditing
	      StringBuffer command_buffer=new StringBuffer();
	      // The jar path is derived as four levels above auditLogDir plus tools/auditing. It is
	      // only written into the logged command and is never checked.
	      File rel_dir=new File(InputTable.get("auditLogDir")+"/../../../../tools/auditing");
		  String abs_file=rel_dir.getAbsolutePath()+"/auditing.jar";
	      command_buffer.append("java -cp "+abs_file+" auditing.PatchApplyAuditor ");
	      for(int arg_list_idx=0;arg_list_idx<args.length;arg_list_idx++) {
	    	  command_buffer.append(args[arg_list_idx]+" ");
	      }
	      // Records the reconstructed command line with the raw arguments in their original order.
	      mylogger.log(Level.INFO, " Input command: "+command_buffer.toString());   
	      
      }catch (Exception e) {            	
    	  	e.printStackTrace();                    
    	  	System.exit(EXIT_CODE_FAILURE);
      }
    }
    
  //In case of invalid inputs , help gets displayed
    private void help() {
    	// Prints usage and exits with code 1, so parseInput never returns after calling help.
    	System.out.println("Please execute the comamnd as below:");
		System.out.println("java -patchInventoryFile=<patch_inventory_file_loc> -productInventoryFile=<product_inventory_file_loc> -auditLogDir=<outputLogdirectory> auditing.PatchApplyAuditor");
		System.exit(EXIT_CODE_FAILURE);		
    }
    
    
    
}
