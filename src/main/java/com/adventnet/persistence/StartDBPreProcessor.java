/*
 * Handles the database around a patch. install initialises UpdateManagerUtil from the given
 * properties and checks the DB port, then sets UpdateOperation to 1 and StartDBServer to false
 * around initializeMicKey. revert sets UpdateOperation to 2 and StartDBServer to true, then stops
 * the DB and restores console logging. Both methods return 1 on success; on any exception they
 * restore console logging and end the JVM with status 0, so no failure value is ever returned. The
 * error field keeps a message for the method last begun and is read through getErrorMsg.
 */
package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * Pre-processor that starts the DB before a patch update and stops it on revert.
 *
 */


public class StartDBPreProcessor implements PrePostProcessInterface
{
	/**
	 * Stays null until install or revert runs, because each method sets it on entry.
	 */
	String error;
    /**
     * Stops the DB.
     * @return int 1
     */
    public int revert(Properties props)
    {
		error = "Error occured while stoping the DB";
		int returnVal =1;
        try {
			System.setProperty("UpdateOperation", String.valueOf(2));
			UpdateManagerUtil.initializeMicKey(false, 0);
                        System.setProperty("StartDBServer", "true");
                        UpdateManagerUtil.stopDB();
			UpdateManagerUtil.revertToConsoleLog();
		}catch(Exception ex){
			ex.printStackTrace();
			UpdateManagerUtil.revertToConsoleLog();
			JOptionPane.showMessageDialog(null, ex.getMessage());		
			System.exit(0);
		}

		return returnVal;
    }
	
	
	/**
	 * To get the error mmessage.
	 * @return java.lang.String The action message of the pre-processor
	 */
    public String getErrorMsg()
    {
		return error;
    }
	
	
	/**
	 * To get the list of files to be modified pre-or-post execution of the corresponding task.
	 * @return java.lang.Object[] The list of files which needs to be modified
	 */
    public java.lang.Object[] getFilesToModify()
    {
		return null;
    }
	
	
	/**
	 * Does the necessary action operations associated with this before the
	 * corresponding update operation.
	 */
    public int install(Properties props)
    {
		int returnVal=1;
		error = "Error occured while starting the DB";
		try {
			UpdateManagerUtil.init(props);
			// Only an exception from this check stops the update; any value it returns is ignored.
			UpdateManagerUtil.isDBPortFree();
		}catch(Exception ex){
			ex.printStackTrace();
			UpdateManagerUtil.revertToConsoleLog();
			System.exit(0);
		}
		
		try {
			System.setProperty("UpdateOperation", String.valueOf(1));
			UpdateManagerUtil.initializeMicKey(false, 0);
			System.setProperty("StartDBServer", "false");
		}catch(Exception ex){
			ex.printStackTrace();
			UpdateManagerUtil.revertToConsoleLog();
			JOptionPane.showMessageDialog(null, ex.getMessage());		
			System.exit(0);
		}
			
		return returnVal;
    }
	
	
	/**
	 * To check whether the files needs to be backed up before invoking the corresponding 
	 * revert.
	 * @return boolean True, if the specified file needs to be backed up
	 */
    public boolean isFilesToBeBackedUp()
    {
		return true;
    }
}
