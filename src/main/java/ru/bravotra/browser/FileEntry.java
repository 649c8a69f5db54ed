/*
 * Mutable record for one folder or file in a listing. Path, display name and type are fixed at
 * construction. Description, size, content and parent are set afterwards by whichever browser
 * builds or writes the entry.
 */
package ru.bravotra.browser;

public final class FileEntry {
    private String path;
    private String name;
    private String description;
    private String size;
    private int type;
    private byte[] content;
    /**
     * Location prefix used when writing; FileSystemBrowser joins it directly with the name to form
     * the target URL, so it must end in the separator.
     */
    private String parent;


    public FileEntry(final String path, final String name, final int type) {
        this.path = path;
        this.name = name;
        this.type = type;
        // Every entry starts with this placeholder until setDescription replaces it.
        description = "description";

    }

    /**
     * Get the name (without the path)
     */
    public final String getName() {
        return name;
    }

    /**
     * Get the full path + name
     */
    public final String getPath() {
        return path;
    }

    /**
     * Get the description
     */
    public final String getDescription() {
        return description;
    }

    public final void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Get the type: 0 for a folder, 1 for a file
     */
    public final int getType() {
        return type;
    }

    public final byte[] getContent() {
        return content;
    }

    public final void setContent(final byte[] content) {
        this.content = content;
    }

    public final String getParent() {
        return parent;
    }

    public final void setParent(final String parent) {
        this.parent = parent;
    }

    public final String getSize() {
        return size;
    }

    public final void setSize(final String size) {
        this.size = size;
    }
}
