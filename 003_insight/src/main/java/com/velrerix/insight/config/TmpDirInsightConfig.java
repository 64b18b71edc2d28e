package com.velrerix.insight.config;

import com.velrerix.insight.util.FileUtil;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import org.springframework.beans.factory.DisposableBean;

public class TmpDirInsightConfig extends InsightConfig implements DisposableBean {
	private static final long serialVersionUID = -890987735286586184L;
	private final File subTmpDir;
    public TmpDirInsightConfig () {
        super();
        
        // A timestamped name so each instance gets its own temporary directory.
        subTmpDir = FileUtil.getTmpLocation("insight-tst-" + System.currentTimeMillis());
        // The return value is ignored; the directories may already exist.
        createSubDataDirs(subTmpDir);
        
        setConfigDir(subTmpDir);
        setDataDir(subTmpDir);
    }

    /**
     *  Deletes the local DIRECTORY AND ALL ITS CONTENT (!!!) OF WHICH MAY HAVE RECURSIVE LEVELS
     */
    @Override
    public void destroy () throws Exception {
        // Removes the same temporary directory used for both config and data, together with
        // everything inside it.
        FileUtil.deleteAll(subTmpDir);
    }
    /**
     * @param parentDir The directory which should be populated with the necessary sub-directories
     * @return The {@link Collection} of created sub-directories (empty if no directory created) - including
     * parent directory if it was created
     */
    public static final Collection<File> createSubDataDirs (File parentDir) {
        Collection<File>    filesList=null;
        // The parent comes first, so it exists before its sub-directories are created.
        for (File dir : new File[]{parentDir,
                                   new File(parentDir, "metric"),
                                   new File(parentDir, "trace"),
                                   new File(parentDir, "resource"),
                                  }) {
            filesList = createDir(filesList, dir);
        }

        if (filesList == null) {
            return Collections.emptyList();
        } else {
            return filesList;
        }
    }
    /**
     * Adds dir only when FileUtil.createDir reports it was created; the list is made on the first
     * success, so when nothing is created it stays null.
     */
    private static Collection<File> createDir (Collection<File> org, File dir) {
        if (FileUtil.createDir(dir)) {
            final Collection<File>  result=(org == null) ? new LinkedList<File>() : org;
            result.add(dir);
            return result;
        } else {
            return org;
        }
    }
}
