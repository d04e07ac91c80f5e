// Stand-in for the old de.innosystec unrar library, which no registry serves: wraps junrar's header.
package de.innosystec.unrar.rarfile;

public class FileHeader {
    /** The junrar header this one wraps. */
    public final com.github.junrar.rarfile.FileHeader header;

    public FileHeader(com.github.junrar.rarfile.FileHeader header) {
        this.header = header;
    }

    /** The stored name as is (RAR separates folders with "\"); the Unicode name when there is one. */
    public String getFileNameString() {
        return header.getFileName();
    }

    public boolean isDirectory() {
        return header.isDirectory();
    }
}
