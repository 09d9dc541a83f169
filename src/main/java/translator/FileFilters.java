package translator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Puts file filters named after formats into a file chooser.
 * <p>
 * A name lists its extensions in brackets, as the names of FormatChooser.formatType do: "Ms Word
 * (*.docx/xml)" shows .docx and .xml files. A few names carry no brackets and have their
 * extensions here ("XML", "HTML", "Memories", "Images"...). A name with no known extension shows
 * every file. Folders are always shown, so the user can move through them.
 */
public class FileFilters {

    /**
     * Group 1 is everything between the first "(" and the next ")".
     */
    private static final Pattern BRACKETS = Pattern.compile("\\(([^)]*)\\)");

    /**
     * Adds one filter for each name in names and selects the one named selected (compared without
     * case). If no name matches, the chooser keeps its current filter.
     */
    public void setFileFilters(String[] names, String selected, JFileChooser chooser) {
        for (int i = 0; i < names.length; i++) {
            FileFilter filter = new NamedFilter(names[i], extensionsOf(names[i]));
            chooser.addChoosableFileFilter(filter);
            // A name that matches later replaces an earlier selection, so with duplicate names the
            // last one is selected.
            if (selected != null && names[i].equalsIgnoreCase(selected)) {
                chooser.setFileFilter(filter);
            }
        }
    }

    /**
     * The extensions a format name stands for, lower case and without the dot; empty for all files.
     */
    static List<String> extensionsOf(String name) {
        List<String> exts = new ArrayList<String>();
        Matcher m = BRACKETS.matcher(name);
        // Only the first bracket pair counts: "Ms Word (*.docx/xml)" gives [docx, xml].
        if (m.find()) {
            // "*.odt/ods/odp/odg", also the slip ".*jpg/gif/bmp/png" of the image format
            String[] parts = m.group(1).split("/");
            for (int i = 0; i < parts.length; i++) {
                String ext = parts[i].replace("*", "").replace(".", "").trim().toLowerCase(Locale.ROOT);
                if (ext.length() > 0) {
                    exts.add(ext);
                }
            }
            // Bracket names list only "jpg", so ".jpeg" files would otherwise be hidden.
            if (exts.contains("jpg")) {
                exts.add("jpeg");
            }
            // Empty brackets "()" give an empty list, which shows every file.
            return exts;
        }
        String[] known;
        // These names must match exactly, including case, unlike the selected name in
        // setFileFilters.
        if (name.equals("XML")) {
            known = new String[]{"xml"};
        } else if (name.equals("HTML")) {
            known = new String[]{"html", "htm"};
        } else if (name.equals("XML/HTML with tags")) {
            known = new String[]{"xml", "html", "htm", "xhtml"};
        } else if (name.equals("Memories")) {
            known = new String[]{"tmx", "txt", "sdltm", "sdltb", "lg", "sdlppx", "xlsx", "xml"};
        } else if (name.equals("Images")) {
            known = new String[]{"jpg", "jpeg", "png", "bmp", "gif", "tif", "tiff"};
        } else {
            known = new String[0];
        }
        for (int i = 0; i < known.length; i++) {
            exts.add(known[i]);
        }
        return exts;
    }

    private static class NamedFilter extends FileFilter {

        private final String description;
        private final List<String> extensions;

        NamedFilter(String description, List<String> extensions) {
            this.description = description;
            this.extensions = extensions;
        }

        @Override
        public boolean accept(File f) {
            if (f.isDirectory() || extensions.isEmpty()) {
                return true;
            }
            String name = f.getName().toLowerCase(Locale.ROOT);
            int dot = name.lastIndexOf('.');
            // Only the last extension is compared: "a.tar.gz" is tested as "gz". A name with no
            // dot is rejected, and so is a name ending in a dot.
            return dot >= 0 && extensions.contains(name.substring(dot + 1));
        }

        @Override
        public String getDescription() {
            return description;
        }
    }
}
