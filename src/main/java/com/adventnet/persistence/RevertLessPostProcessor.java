/*
 * Marks a patch as not revertible. install does nothing and reports 1. revert shows a message and
 * then ends the JVM with status 1, so its return 5 is never reached. The other members report no
 * error, no files to modify, and that files should be backed up.
 */
package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * Post-processor for patches that cannot be reverted.
 *
 */
public class RevertLessPostProcessor implements PrePostProcessInterface
{
	/**
	 * Tells the user that the patch cannot be reverted and exits.
	 */
    public int revert(Properties props)
    {
	// A dialog with a null parent is centred on screen and blocks until it is dismissed, so the
	// exit follows only after the user closes it.
	JOptionPane.showMessageDialog(null, "This Patch Cannot be Reverted.");		
	System.exit(1);
	return 5; //No I18N
    }
	
	
	/**
	 * To get the error mmessage.
	 * @return java.lang.String The action message of the pre-processor
	 */
    public String getErrorMsg()
    {
		return null;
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
	 * Does the necessary action operations associated with this after the
	 * corresponding update operation.
	 */
    public int install(Properties props)
    {
		return 1;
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
