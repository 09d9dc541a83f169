/*
 * Stand-in for the LibreOffice connection plug-in that resources/infos/editors/OpenOffice.res
 * names; ResourceLoader.prepareJavaResource loads it when LibreOffice is the application
 * connection. It starts a headless soffice (Debian package libreoffice-writer-nogui) with a UNO
 * socket on a free local port, and talks to it through the UNO jars (org.libreoffice:libreoffice).
 * It opens the project's document there, hands its paragraphs to the program as source text,
 * selects the current segment, writes the translations back on export, and checks spelling with
 * LibreOffice's own speller. Only the members that the program calls do anything.
 */
package translator.stubs.office;

import com.sun.star.beans.PropertyValue;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.container.XEnumeration;
import com.sun.star.container.XEnumerationAccess;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.Locale;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.linguistic2.XLinguServiceManager;
import com.sun.star.linguistic2.XSpellChecker;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextRange;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XCloseable;
import com.sun.star.util.XSearchDescriptor;
import com.sun.star.util.XSearchable;
import com.sun.star.view.XSelectionSupplier;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.text.PlainDocument;
import translator.AppPreferences;
import translator.MainView;
import translator.Project;
import translator.Resource;
import translator.Spellcheckable;
import translator.Translatable;
import translator.XMLHelper;
import translator.xliff.XliffFile;

public class LibreOfficeConnection extends Resource implements Translatable, Spellcheckable {

    private static final Pattern RANGE = Pattern.compile("<x id=\"(\\d+)\"[^>]*/>");

    private MainView topui;
    private XComponentContext context;
    private Object desktop;
    private XComponent document;
    private String location;
    // the document's paragraphs, and where each one starts in the source content
    private final List<XTextRange> paragraphs = new ArrayList<>();
    private final List<Integer> starts = new ArrayList<>();
    private String content;

    @Override
    public void setMainView(MainView mView) {
        topui = mView;
        topui.getResourceView().setExternalTranslatable(this);
    }

    /** Starts soffice on the first call and connects to it. */
    private synchronized Object desktop() throws Exception {
        if (desktop != null) {
            return desktop;
        }
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File profile = new File(System.getProperty("java.io.tmpdir"), "translator-lo-" + port);
        final Process soffice = new ProcessBuilder("soffice", "--headless", "--norestore", "--nologo",
                "-env:UserInstallation=" + profile.toURI(),
                "--accept=socket,host=127.0.0.1,port=" + port + ";urp;").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            soffice.descendants().forEach(ProcessHandle::destroyForcibly);
            soffice.destroyForcibly();
        }));
        XComponentContext local = Bootstrap.createInitialComponentContext(null);
        String url = "uno:socket,host=127.0.0.1,port=" + port + ";urp;StarOffice.ComponentContext";
        for (int i = 0; context == null; i++) {
            try {
                context = UnoRuntime.queryInterface(XComponentContext.class, UnoUrlResolver.create(local).resolve(url));
            } catch (com.sun.star.connection.NoConnectException ex) {
                if (i == 120 || !soffice.isAlive()) {
                    throw ex;
                }
                Thread.sleep(250);
            }
        }
        desktop = context.getServiceManager().createInstanceWithContext("com.sun.star.frame.Desktop", context);
        return desktop;
    }

    /**
     * Opens the project's document when the project is a LibreOffice one (it then stands for the
     * document in the project), else the document set as the project's LibreOffice preview.
     */
    @Override
    public void openResource() {
        Project project = topui.getProjectView().getProject();
        boolean own = project != null && project.getLibreOfficeMode() == 1;
        String path = null;
        if (own) {
            XliffFile file = project.getXLIFF().getCurrentFile();
            if (file != null) {
                path = file.getHeader() != null ? file.getHeader().getSkeletonReference() : null;
                if (path == null || path.length() == 0) {
                    path = file.getAttribute("original");
                }
            }
        } else {
            path = topui.getProjectView().getReference("LibreOffice");
        }
        if (path == null || !new File(path).isFile()) {
            return;
        }
        path = new File(path).getPath();
        try {
            if (!path.equals(location)) {
                closeResource();
                XComponentLoader loader = UnoRuntime.queryInterface(XComponentLoader.class, desktop());
                document = loader.loadComponentFromURL(url(path), "_blank", 0, new PropertyValue[0]);
                location = path;
                readParagraphs();
            }
            if (own) {
                topui.getResourceView().addTranslatable(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static String url(String path) {
        return "file://" + new File(path).getAbsoluteFile().toURI().getRawPath();
    }

    /** Source content: each paragraph behind a break tag that carries its number. */
    private void readParagraphs() throws Exception {
        paragraphs.clear();
        starts.clear();
        StringBuilder sb = new StringBuilder();
        XTextDocument text = UnoRuntime.queryInterface(XTextDocument.class, document);
        XEnumeration en = UnoRuntime.queryInterface(XEnumerationAccess.class, text.getText()).createEnumeration();
        while (en.hasMoreElements()) {
            Object o = en.nextElement();
            if (UnoRuntime.queryInterface(XServiceInfo.class, o).supportsService("com.sun.star.text.Paragraph")) {
                XTextRange p = UnoRuntime.queryInterface(XTextRange.class, o);
                sb.append("<x id=\"").append(paragraphs.size()).append("\" ctype=\"x-break\"/>");
                starts.add(sb.length());
                paragraphs.add(p);
                sb.append(XMLHelper.resolveXMLEntities(p.getString()));
            }
        }
        content = sb.toString();
    }

    @Override
    public void closeResource() {
        if (document != null) {
            topui.getResourceView().removeTranslatable(this);
            try {
                UnoRuntime.queryInterface(XCloseable.class, document).close(true);
            } catch (Exception ex) {
                document.dispose();
            }
        }
        document = null;
        location = null;
        content = null;
        paragraphs.clear();
        starts.clear();
    }

    /** Finds the text in the open document and selects it; a replace text takes its place. */
    @Override
    public void search(String term, String replace) {
        if (document == null || term == null) {
            return;
        }
        String s = plain(term).trim();
        if (s.length() == 0) {
            return;
        }
        XSearchable searchable = UnoRuntime.queryInterface(XSearchable.class, document);
        XSearchDescriptor d = searchable.createSearchDescriptor();
        d.setSearchString(s);
        XTextRange found = UnoRuntime.queryInterface(XTextRange.class, searchable.findFirst(d));
        if (found != null) {
            if (replace != null) {
                found.setString(replace);
            }
            select(found);
        }
    }

    private static String plain(String s) {
        return XMLHelper.resolveEntitiesXML(s.replaceAll("<[^<>]*>", ""));
    }

    private void select(Object range) {
        XModel model = UnoRuntime.queryInterface(XModel.class, document);
        try {
            UnoRuntime.queryInterface(XSelectionSupplier.class, model.getCurrentController()).select(range);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getSourceContent() {
        return content;
    }

    @Override
    public int getStartPosition() {
        return 0;
    }

    @Override
    public int getEndPosition() {
        return content == null ? 0 : content.length();
    }

    /**
     * Selects the segment in its paragraph: end -1 gives the paragraph's number in start (a unit's
     * range id), otherwise start is an offset in the source content.
     */
    @Override
    public void highlightSegment(int start, int end, String segment) {
        if (document == null || segment == null) {
            return;
        }
        int para = start;
        if (end != -1) {
            para = -1;
            while (para + 1 < starts.size() && starts.get(para + 1) <= start) {
                para++;
            }
        }
        if (para < 0 || para >= paragraphs.size()) {
            search(segment, null);
            return;
        }
        XTextRange p = paragraphs.get(para);
        String s = plain(segment).trim();
        int i = p.getString().indexOf(s);
        XTextCursor c = p.getText().createTextCursorByRange(p.getStart());
        if (i == -1 || s.length() == 0) {
            c.gotoRange(p.getEnd(), true);
        } else {
            c.goRight((short) i, false);
            c.goRight((short) s.length(), true);
        }
        select(c);
    }

    /** Puts the project's translation of each paragraph into the document. */
    @Override
    public boolean setTargetContent(Project p) {
        if (document == null || content == null) {
            return false;
        }
        try {
            PlainDocument sdoc = new PlainDocument();
            sdoc.insertString(0, content, null);
            String t = p.preview(sdoc);
            if (t == null) {
                return false;
            }
            Matcher m = RANGE.matcher(t);
            int id = -1;
            int from = 0;
            while (true) {
                boolean more = m.find();
                if (id >= 0 && id < paragraphs.size()) {
                    paragraphs.get(id).setString(plain(t.substring(from, more ? m.start() : t.length())));
                }
                if (!more) {
                    return true;
                }
                id = Integer.parseInt(m.group(1));
                from = m.end();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Export: the translations go into the open document, which is stored in its own format at
     * the given path, or beside the source as name_target-language.
     */
    @Override
    public void preview(Project p, String path) {
        if (!setTargetContent(p)) {
            return;
        }
        if (path == null) {
            String name = new File(location).getName();
            int dot = name.lastIndexOf('.');
            path = new File(new File(location).getParentFile(), name.substring(0, dot) + "_" + targetLanguage()
                    + name.substring(dot)).getPath();
        }
        try {
            PropertyValue filter = new PropertyValue();
            filter.Name = "FilterName";
            for (PropertyValue arg : UnoRuntime.queryInterface(XModel.class, document).getArgs()) {
                if (arg.Name.equals("FilterName")) {
                    filter.Value = arg.Value;
                }
            }
            UnoRuntime.queryInterface(XStorable.class, document).storeToURL(url(path), new PropertyValue[] {filter});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String targetLanguage() {
        Project project = topui.getProjectView().getProject();
        XliffFile file = project == null || project.getXLIFF() == null ? null : project.getXLIFF().getCurrentFile();
        String lang = file == null ? null : file.getAttribute("target-language");
        return lang == null || lang.length() == 0 ? AppPreferences.fileTLang : lang;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public String getSegmentationRule() {
        return null;
    }

    /** True when LibreOffice's speller finds a word of the text wrong in the target language. */
    @Override
    public boolean globalCheckSpell(String text) {
        try {
            desktop();
            Object lsm = context.getServiceManager().createInstanceWithContext("com.sun.star.linguistic2.LinguServiceManager", context);
            XSpellChecker speller = UnoRuntime.queryInterface(XLinguServiceManager.class, lsm).getSpellChecker();
            String[] code = targetLanguage().split("[-_]");
            Locale locale = new Locale(code[0], code.length > 1 ? code[1].toUpperCase() : "", "");
            for (String word : plain(text).split("[^\\p{L}\\p{M}']+")) {
                if (word.length() > 0 && !speller.isValid(word, locale, new PropertyValue[0])) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public String getInfoPath() {
        return AppPreferences.packagePath + "infos/editors/OpenOffice.res";
    }

    // The members below are not called for this resource.
    @Override
    public void stopSearch() {
    }

    @Override
    public void newResource() {
    }

    @Override
    public void saveResource() {
    }

    @Override
    public void saveAsResource() {
    }

    @Override
    public void printResource() {
    }

    @Override
    public void nextResource() {
    }

    @Override
    public void previousResource() {
    }

    @Override
    public void plusResource() {
    }

    @Override
    public void minusResource() {
    }

    @Override
    public void help() {
    }
}
