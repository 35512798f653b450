/*
 * Stand-in for the update tool's interface of the classes it runs before and after a patch; the
 * tool itself is not part of this project.
 */
package com.adventnet.tools.update;

import java.util.Properties;

public interface PrePostProcessInterface
{
    int install(Properties props);

    int revert(Properties props);

    String getErrorMsg();

    Object[] getFilesToModify();

    boolean isFilesToBeBackedUp();
}
