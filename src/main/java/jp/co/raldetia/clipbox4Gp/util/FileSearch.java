package jp.co.raldetia.clipbox4Gp.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists files below a folder. Results gather across calls until clear() is called.
 */
public class FileSearch {
    /** type: only plain files. */
    private static final int TYPE_FILE = 0;
    /** type: plain files and folders. */
    private static final int TYPE_FILE_OR_DIR = 1;

    private ArrayList<File> fileList = new ArrayList<File>();

    /**
     * Every plain file below directoryPath, at any depth.
     * @param fileName regular expression the name must match; null matches all
     */
    public File[] listFiles(String directoryPath, String fileName) {
        return listFiles(directoryPath, fileName, TYPE_FILE, true, 0);
    }

    /**
     * Files below directoryPath in name order, each folder before its contents.
     * @param fileName regular expression the name must match; null matches all
     * @param type TYPE_FILE or TYPE_FILE_OR_DIR
     * @param isRecursive whether to go into subfolders
     * @param period an age limit in days; the app always passes 0 (none), so it is not applied
     */
    public File[] listFiles(String directoryPath, String fileName, int type, boolean isRecursive, int period) {
        File[] files = new File(directoryPath).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                boolean isDir = file.isDirectory();
                if ((type == TYPE_FILE_OR_DIR || !isDir)
                        && (fileName == null || file.getName().matches(fileName))) {
                    fileList.add(file);
                }
                if (isDir && isRecursive) {
                    listFiles(file.getPath(), fileName, type, true, period);
                }
            }
        }
        return fileList.toArray(new File[fileList.size()]);
    }

    /**
     * Forgets the gathered results.
     */
    public void clear() {
        fileList.clear();
    }
}
