// Stand-in for the old de.innosystec unrar library, which no registry serves: hands on to junrar,
// so it really reads and extracts RAR archives.
package de.innosystec.unrar;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import de.innosystec.unrar.exception.RarException;
import de.innosystec.unrar.rarfile.FileHeader;

public class Archive {
    private final com.github.junrar.Archive archive;

    public Archive(File file) throws RarException, IOException {
        try {
            archive = new com.github.junrar.Archive(file);
        } catch (com.github.junrar.exception.RarException e) {
            throw new RarException(e);
        }
    }

    /** null after the last entry. */
    public FileHeader nextFileHeader() {
        com.github.junrar.rarfile.FileHeader header = archive.nextFileHeader();
        return header == null ? null : new FileHeader(header);
    }

    public void extractFile(FileHeader fileHeader, OutputStream out) throws RarException {
        try {
            archive.extractFile(fileHeader.header, out);
        } catch (com.github.junrar.exception.RarException e) {
            throw new RarException(e);
        }
    }

    public void close() throws IOException {
        archive.close();
    }
}
