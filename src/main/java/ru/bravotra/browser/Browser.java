package ru.bravotra.browser;

/**
 * Provides access to a tree of folders and files.
 */
public interface Browser {

    /**
     * Load all available roots
     *
     * @return A list of all available roots
     * @throws Exception when an error occurs.
     */
    FileEntry[] listRoots()
            throws Exception;

    /**
     * Change the current path to the given one, and list the entries
     * within the changed directory.
     *
     * @param path     is the entry to enter, or ".." for the parent.
     * @return the files that it contains
     * @throws Exception when an error occurs.
     */

    FileEntry[] changeDirectory(String path)
            throws Exception;

    /**
     * Lists entries whose name and description match the given search terms.
     */
    FileEntry[] findFiles(String searchName, String searchDescription)
            throws Exception;

    FileEntry[] listSharedFolders()
            throws Exception;

    /**
     * Read all bytes from the requested file
     *
     * @return the bytes of the file
     * @throws Exception when an error occurs.
     */
    byte[] readFile(String id)
            throws Exception;

    /**
     * Write bytes to the requested file
     *
     * The target is given by the {@link FileEntry}'s parent and name.
     *
     * @throws Exception when an error occurs.
     */
    void writeFile(FileEntry file)
            throws Exception;

    /**
     * Removes the entry with the given id. No checked exception is declared, so callers get no
     * failure report.
     */
    void deleteEntry(String id);

    /**
     * Moves the entry into the folder given by destinationId. Like deleteEntry, it reports no
     * failure.
     */
    void moveEntry(FileEntry file, String destinationId);

}
