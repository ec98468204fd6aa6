/*
 * Collects named files and text fields for one multipart upload; MultipartPoster reads them back
 * through the two getters and writes the files before the fields.
 */
package com.norvabex.sspsdk.net;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultipartForm {
    // file parameter.
    private List<FilePart> files = null;
    // form field parameter.
    private Map<String, String> params = null;

    public MultipartForm addFile(String name, String fileName, File file) {
        // The list is created on first use, so getFiles returns null until a file is added;
        // repeated names stay separate parts, in insertion order.
        if (files == null) {
            files = new ArrayList<>();
        }
        files.add(new FilePart(name, fileName, file));
        return this;
    }

    public MultipartForm addParam(String name, String value) {
        // Fields sit in a HashMap, so a repeated name replaces the earlier value and the order
        // fields are added is not kept.
        if (params == null) {
            params = new HashMap<>();
        }
        params.put(name, value);
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public List<FilePart> getFiles() {
        return files;
    }

    /**
     * file part.
     */
    public static class FilePart {
        String name; // Name
        String fileName; // Filename
        File file; // File

        public FilePart(String name, String fileName, File file) {
            this.name = name;
            this.fileName = fileName;
            this.file = file;
        }
    }
}
