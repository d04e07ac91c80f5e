// Stand-in for the old de.innosystec unrar library, which no registry serves: wraps junrar's errors.
package de.innosystec.unrar.exception;

public class RarException extends Exception {
    public RarException(Throwable cause) {
        super(cause);
    }
}
