/*
 * Mirrors StartDBPreProcessor with its two methods swapped. install sets UpdateOperation to 1 and
 * StartDBServer to true around initializeMicKey, then stops the DB and restores console logging.
 * revert initialises UpdateManagerUtil from the properties, checks the DB port, then sets
 * UpdateOperation to 2 and StartDBServer to false. UpdateOperation follows the direction of the
 * run, 1 for install and 2 for revert, rather than the DB action. Every failure restores console
 * logging and ends the JVM with status 0, so both methods only ever return 1.
 */
package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * Post-processor that stops the DB after a patch update and starts it on revert.
 *
 */


public class StopDBPostProcessor implements PrePostProcessInterface
{
	
	/**
	 * Holds the message for the method last begun; it stays null before either method runs.
	 */
	String error;
	
	 /**
     * Stops the DB.
     * @return int 1
     */
    public int install(Properties props)
    {
		error = "Error occured while stoping the DB";
		int returnVal =1;

        try {
			System.setProperty("UpdateOperation", String.valueOf(1));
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
		return  returnVal;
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
	 * Starts the DB again when the update is reverted.
	 */
    public int revert(Properties props)
    {
		int returnVal =1;
		error = "Error occured while starting the DB";
		try {
			UpdateManagerUtil.init(props);
			UpdateManagerUtil.isDBPortFree();
		}catch(Exception ex){
			ex.printStackTrace();
			UpdateManagerUtil.revertToConsoleLog();
			System.exit(0);
		}
		try{
			System.setProperty("UpdateOperation", String.valueOf(2));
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
