/*
 * Shows a folder of images, or a single image file, in its own tab, with a right-click menu for
 * paging, zooming and inverting colours. Either constructor resolves a path into a directory
 * prefix plus a sorted list of names, and parseParameters turns that list into Photo entries and
 * base names used for searching. The image tab is built in setMainView, so that must be called
 * before any navigation. Each image is read from disk by a background worker only when first
 * shown. The zoom and invert state of the last image shown carries over to images loaded later.
 */
package translator;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

public class ImageResource extends DefaultResource {

    private MainView topui;
    private TabView tview;
    private ResourceView rview;
    /**
     * Photo entries in directory order; the index into it is the current field.
     */
    private Vector pictures;
    private JLabel imagePanel;
    /**
     * current is -1 until an image is shown; procScale is the zoom in percent of the last shown
     * image and is handed to images loaded later.
     */
    private int current = -1, procScale = 0;
    /**
     * Base names, cut at the first dot, parallel to pictures and in the same order; getPageIndex
     * searches these.
     */
    private ArrayList topEntries;
    /**
     * imagedir is the directory prefix with a "/" appended, which getImageURL prepends to each
     * file name.
     */
    private String imagedir = null, info, path, infoPath, resourceName;
    private MySwingWorker worker;
    /**
     * Flipped by each use of the invert menu item, so that images loaded later are inverted to
     * match the one on screen.
     */
    private boolean invert = false;
    /**
     * Taken from a shared counter at construction; used as the scroll pane name so the tab can be
     * found and removed.
     */
    private String uid;

    /** Creates a new instance of ImageResource */
    ImageResource(String path) {
        // Any failure while resolving the path is swallowed, leaving pictures null, and
        // setMainView then creates no tab.
        try {
            uid = Integer.toString(ResourceView.uniqueResourceID++);
            info = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMAGE VIEWER");
            procScale = 0;
            this.path = path;
            resourceName = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMAGE");
            if (path == null) {
                return;
            }
            File file;
            // Paths with these prefixes are parsed as URIs before being turned into a File.
            if (path.startsWith("http:") || path.startsWith("file:")) {
                URI uri = new URI(path);
                file = new File(uri);
            } else {
                file = new File(path);
            }
            // This assigns the constructor parameter, not the field, so the field keeps the path
            // exactly as it was passed in.
            path = file.getPath();
            resourceName = file.getName();
            String files[];
            // For a directory, every entry is listed and sorted; getPageIndex depends on this
            // sorted order.
            if (file.isDirectory()) {
                files = file.list();
                Arrays.sort(files);
            } else {
                files = new String[1];
                String name = file.getName();
                files[0] = name;
                // Trims the name off the end, e.g. "/pics/a.jpg" becomes "/pics/", so a single
                // file and a directory both end up as prefix plus names.
                path = path.substring(0, path.lastIndexOf(name));
            }
            pictures = parseParameters(path, files);
        } catch (Exception e) {
        }
    }

    /**
     * Restores an image resource from saved info, including its zoom; with no stored path it falls
     * back to the packaged images folder.
     */
    ImageResource(ResourceInfo resourceInfo) {
        try {
            uid = Integer.toString(ResourceView.uniqueResourceID++);
            infoPath = resourceInfo.getInfoPath();
            path = resourceInfo.getResourcePath();
            if (path == null) {
                path = AppPreferences.packagePath + "resources/images/";
            }
            procScale = resourceInfo.getZoom();
            int i = infoPath.lastIndexOf(AppPreferences.fs);
            if (i == -1) {
                i = infoPath.lastIndexOf('/');
            }
            if (i != -1) {
                // Takes the file name after the last separator and drops its last four characters,
                // e.g. "/p/maps.xml" gives "maps".
                resourceName = infoPath.substring(i + 1, infoPath.length() - 4);
            } else {
                resourceName = "Image";
            }
            File file;
            if (path.startsWith("http:") || path.startsWith("file:")) {
                URI uri = new URI(path);
                file = new File(uri);
            } else {
                file = new File(path);
            }
            path = file.getPath();
            String files[];
            if (file.isDirectory()) {
                files = file.list();
                Arrays.sort(files);
            } else {
                files = new String[1];
                String name = file.getName();
                files[0] = name;
                path = path.substring(0, path.lastIndexOf(name));
            }
            pictures = parseParameters(path, files);
        } catch (Exception e) {
        }
    }

    /**
     * Only creates the tab when at least one image was found; a single image starts loading at
     * once, while a folder shows the info text until the user picks an image.
     */
    public void setMainView(MainView topui) {
        this.topui = topui;
        tview = topui.getTabView();
        rview = topui.getResourceView();
        if (pictures != null && pictures.size() > 0) {
            createImageTab();
            if (pictures.size() == 1) {
                imagePanel.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOADING IMAGE..."));
                setPhoto(0);
            } else {
                imagePanel.setText(info);
            }
        }
    }

    private void createImageTab() {
        imagePanel = new JLabel();
        imagePanel.setOpaque(true);
        if (AppPreferences.background != 0) {
            Color background = new Color(AppPreferences.background);
            Color foreground = new Color(AppPreferences.foreground);
            imagePanel.setBackground(background);
            imagePanel.setForeground(foreground);
        }
        imagePanel.setHorizontalAlignment(JLabel.CENTER);
        imagePanel.setVerticalAlignment(JLabel.CENTER);
        imagePanel.setVerticalTextPosition(JLabel.CENTER);
        imagePanel.setHorizontalTextPosition(JLabel.CENTER);
        imagePanel.setAutoscrolls(true);
        final JPopupMenu menu = new JPopupMenu();

        JMenuItem nextMenu = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEXT DOCUMENT"));
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_ARROW_RIGHT, nextMenu.getFont().getSize(), nextMenu.getForeground());
        nextMenu.setIcon(ficon);
        nextMenu.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                nextResource();
            }
        });
        menu.add(nextMenu);

        JMenuItem previousMenu = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREVIOUS DOCUMENT"));
        ficon = FontIcon.of(MaterialDesign.MDI_ARROW_LEFT, previousMenu.getFont().getSize(), previousMenu.getForeground());
        previousMenu.setIcon(ficon);
        previousMenu.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                previousResource();
            }
        });
        menu.add(previousMenu);

        JMenuItem zoomPlusMenu = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ZOOM +10%"));
        zoomPlusMenu.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                plusResource();
            }
        });
        menu.add(zoomPlusMenu);

        JMenuItem zoomMinusMenu = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ZOOM -10%"));
        zoomMinusMenu.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                minusResource();
            }
        });
        menu.add(zoomMinusMenu);

        JMenuItem invertMenu = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INVERT COLORS"));
        invertMenu.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // No image selected yet
                if (current == -1) {
                    return;
                }
                Photo pic = (Photo) pictures.elementAt(current);
                // Inverts the stored image in place, so inverting a second time restores the
                // original colours.
                pic.invertColors();
                imagePanel.repaint();
                invert = !invert;
            }
        });
        menu.add(invertMenu);

        // The popup is checked on both press and release because platforms differ on which event
        // is the popup trigger.
        imagePanel.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    menu.show(evt.getComponent(), evt.getX(), evt.getY());
                }
            }

            public void mouseReleased(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    menu.show(evt.getComponent(), evt.getX(), evt.getY());
                }
            }
        });
        JScrollPane jScrollPane = new JScrollPane();
        jScrollPane.getVerticalScrollBar().setUnitIncrement(10);
        jScrollPane.setBorder(null);
        jScrollPane.getViewport().add(imagePanel, null);
        jScrollPane.setName(uid);

        tview.addTab(this, resourceName, jScrollPane);
    }

    /* Change the image to the next image in the list. */
    private void next() {
        // Stops at the last image; next is also a no-op before any images exist.
        if (pictures == null || current == pictures.size() - 1) {
            return;
        }
        imagePanel.setIcon(null);
        imagePanel.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOADING IMAGE..."));
        ++current;
        setPhoto(current);
    }

    /* Change the image to the previous image in the list. */
    private void previous() {
        // Also covers current == -1, when no image has been shown yet.
        if (current <= 0) {
            return;
        }
        imagePanel.setIcon(null);
        imagePanel.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOADING IMAGE..."));
        --current;
        setPhoto(current);
    }

    /* Zoom in the image. */
    private void zoomPlus() {
        if (current == -1) {
            return;
        }
        imagePanel.setIcon(null);
        imagePanel.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOADING IMAGE..."));
        Photo pic = (Photo) pictures.elementAt(current);
        // Adds 10 to the photo's cumulative percentage and rescales from the original image, so
        // repeated zooming never compounds scaling loss.
        pic.setSize(10);
        updatePhotograph(current, pic);
    }

    /* Zoom out the image. */
    private void zoomMinus() {
        if (current == -1) {
            return;
        }
        imagePanel.setIcon(null);
        imagePanel.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOADING IMAGE..."));
        Photo pic = (Photo) pictures.elementAt(current);
        pic.setSize(-10);
        updatePhotograph(current, pic);
    }

    /**
     * Returns the index of the entry that matches the longest prefix of name, or -1 if not even
     * the first character matches. Example with entries "abc", "abd", "b" and name "abz": "a" and
     * "ab" both match index 0, "abz" matches nothing and the loop stops, so 0 is returned. An
     * empty name returns -1.
     */
    private int getPageIndex(String name) {
        int findex = -1;  //Index of the entry matching the longest prefix.
        for (int subindex = 0, nlength = 1; nlength <= name.length(); ++nlength) {
            String subName = name.substring(0, nlength);
            int j = subindex;
            // Starts from the last match, because in sorted order the first entry matching a
            // longer prefix cannot come before the first entry matching a shorter one.
            for (; j < topEntries.size(); ++j) {
                String page = (String) topEntries.get(j);
                if (page.startsWith(subName)) {
                    findex = j;
                    subindex = j;
                    break;
                }
            }
            if (j >= topEntries.size()) {
                break;
            }
        }
        return findex;
    }

    /**
     * Searching is skipped when only one image is loaded. Otherwise the window is restored from
     * minimised if this tab exists, and the lookup runs on a worker that stopSearch can interrupt.
     * The replacement argument is not used.
     */
    public void search(final String key, String replacement) {
        if (pictures.size() == 1) {
            return;
        }
        JFrame jf = topui.getExtendedFrame();
        if (jf != null) {
            if (jf.getExtendedState() == JFrame.ICONIFIED) {
                if (topui.getTabView().tabExists(resourceName)) {
                    jf.setExtendedState(JFrame.NORMAL);
                }
            }
        }

        worker = new MySwingWorker() {
            public Object construct() {
                tview = topui.getTabView();
                if (tview.tabExists(resourceName)) {
                    tview.selectTab(resourceName);
                }
                find(key);
                return null;
            }

            public void finished() {
            }
        };
        worker.start();
    }

    private void find(String key) {
        imagePanel.setIcon(null);
        imagePanel.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOADING IMAGE..."));
        int j = getPageIndex(key);
        if (j != -1) {
            setPhoto(j);
        } else {
            imagePanel.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO IMAGES"));
        }
    }

    public void stopSearch() {
        worker.interrupt();
    }

    /**
     * Records the index first, so that a load still in progress for another index will not
     * overwrite the panel when it finishes.
     */
    private void setPhoto(int cur) {
        current = cur;
        Photo pic = (Photo) pictures.elementAt(current);
        ImageIcon icon = pic.getIcon();
        if (icon == null) {
            loadImage(pic.filename, current);
        } else {
            updatePhotograph(current, pic);
        }
    }

    private void updatePhotograph(int index, Photo pic) {
        ImageIcon icon = pic.getIcon();
        // Remembers this photo's zoom so that the next image loaded is shown at the same scale.
        procScale = pic.scale;
        imagePanel.setToolTipText(pic.filename + ": " + icon.getIconWidth() + " X " + icon.getIconHeight());
        imagePanel.setIcon(icon);
        imagePanel.setText("");
    }

    /**
     * Reads the file off the event thread. finished attaches the icon at the current procScale,
     * but only updates the panel if the user has not moved on to another image meanwhile.
     */
    private void loadImage(final String imagePath, final int index) {
        MySwingWorker worker = new MySwingWorker() {
            ImageIcon icon = null;

            public Object construct() {
                try {
                    BufferedImage bgimage = ImageIO.read(getImageURL(imagePath));
                    if (bgimage != null) {
                        icon = new ImageIcon();
                        icon.setImage(bgimage);
                    }
                } catch (IOException ex) {
                    // A read failure is only logged, and the icon stays null.
                    Logger.getLogger(ImageResource.class.getName()).log(Level.SEVERE, null, ex);
                }
                return icon;
            }

            public void finished() {
                Photo pic = (Photo) pictures.elementAt(index);
                pic.setIcon(icon, procScale);
                if (index == current) {
                    updatePhotograph(index, pic);
                }
            }
        };
        worker.start();
    }

    public String getHref() {
        Photo pic = (Photo) pictures.elementAt(current);
        URL url = getImageURL(pic.filename);
        return url.toString();
    }

    /**
     * Builds a file URL from imagedir plus the name; if a MalformedURLException occurs, null is
     * returned.
     */
    private URL getImageURL(String filename) {
        URL url = null;
        try {
            File file = new File(imagedir + filename);
            url = file.toURI().toURL();
            return url;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /* Parse the parameters filename and image list */
    private Vector parseParameters(String dir, String files[]) {
        // Keeps only names with a known image extension, compared ignoring case, and records each
        // base name in topEntries at the same index.
        Vector pix = new Vector(files.length);
        topEntries = new ArrayList(files.length);
        for (int i = 0; i < files.length; ++i) {
            String file = files[i];
            // The extension runs from the first dot, so "a.b.jpg" yields ".b.jpg" and is skipped;
            // names with no dot are skipped as well.
            int ind = file.indexOf('.');
            if (ind != -1) {
                String ext = file.substring(ind);
                if (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg") || ext.equalsIgnoreCase(".png") || ext.equalsIgnoreCase(".bmp") || ext.equalsIgnoreCase(".gif") || ext.equalsIgnoreCase(".tif") || ext.equalsIgnoreCase(".tiff")) {
                    Photo pic = new Photo(file);
                    pix.addElement(pic);
                    topEntries.add(file.substring(0, ind));
                }
            }
        }
        imagedir = dir;
        if (imagedir != null) {
            imagedir = imagedir + "/";
        }
        return (pix);
    }

    /**
     * Keeps both the original BufferedImage and the icon shown, so that zoom always rescales from
     * the original at its original width and height.
     */
    class Photo {

        public String filename;
        public int width;
        public int height;
        public int scale;
        public ImageIcon icon;
        public BufferedImage image;

        public Photo(String filename) {
            this.filename = filename;
            this.width = this.height = this.scale = 0;
            this.icon = null;
        }

        /**
         * Zoom is a cumulative percentage: for an 800-pixel-wide image, scale 10 gives 880 and -10
         * gives 720. Integer division truncates, so 805 at 10% gives 885.
         */
        public void setSize(int delta) {
            scale += delta;
            Image im = image.getScaledInstance(width + (width * scale / 100), height + (height * scale / 100), Image.SCALE_FAST);
            icon.setImage(im);
        }

        /**
         * Must receive an icon whose image is a BufferedImage, as loadImage supplies. The stored
         * width and height are the unscaled ones, and inversion happens before scaling.
         */
        public void setIcon(ImageIcon newIcon, int scale) {
            this.icon = newIcon;
            this.width = icon.getIconWidth();
            this.height = icon.getIconHeight();
            this.image = (BufferedImage) icon.getImage();
            if (invert) {
                invertColors();
            }
            if (scale != 0) {
                icon.setImage(image.getScaledInstance(width + (width * scale / 100), height + (height * scale / 100), Image.SCALE_FAST));
            }
            this.scale = scale;
        }

        /**
         * XOR drawing with white over black flips every RGB bit of the stored image. Because it
         * changes the original pixels, zooming afterwards keeps the inversion.
         */
        public void invertColors() {
            Graphics g2 = image.getGraphics();
            g2.setXORMode(Color.WHITE);
            g2.setColor(Color.BLACK);
            g2.fillRect(0, 0, width, height);
            icon.setImage(image);
        }

        public ImageIcon getIcon() {
            return icon;
        }

        /**
         * Drops the loaded pixels; setPhoto then sees a null icon and reloads the file from disk.
         */
        public void removeIcon() {
            icon = null;
            image = null;
        }
    }

    /**
     * Lets the user pick a file or a folder, then rebuilds the image list in this same tab,
     * creating the tab first if no images existed before.
     */
    private void openImage() {
        File file = null;
        JFileChooser jFileChooser = new JFileChooser();
        String pro[] = {"Images"};
        FileFilters filters = new FileFilters();
        filters.setFileFilters(pro, "Images", jFileChooser);
        jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN IMAGE"));
        jFileChooser.setCurrentDirectory(new File(AppPreferences.fileDirectory));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        if (JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(topui)) {
            if (imagePanel == null) {
                createImageTab();
            }
            file = jFileChooser.getSelectedFile();
            AppPreferences.fileDirectory = file.getParent();
            path = file.getPath();
            resourceName = file.getName();
            tview.setCurrentName(resourceName);

            procScale = 0;

            String files[];
            if (file.isDirectory()) {
                files = file.list();
                Arrays.sort(files);
            } else {
                files = new String[1];
                String name = file.getName();
                files[0] = name;
                path = path.substring(0, path.lastIndexOf(name));
            }
            // Resetting current before pictures is replaced stops a stale index from pointing into
            // the new list.
            current = -1;
            pictures = parseParameters(path, files);
            if (pictures.size() == 1) {
                imagePanel.setIcon(null);
                imagePanel.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOADING IMAGE..."));
                setPhoto(0);
            } else {
                imagePanel.setText(info);
            }
            topui.repaint();
        }
    }

    public void newResource() {
        String resourcePath = null;
        topui.getResourceLoader().prepareImageResource(resourcePath);
    }

    public void openResource() {
        openImage();
    }

    /**
     * Stops any running search and removes this resource from the loader lists, project references
     * and last-session records before removing its tab.
     */
    public void closeResource() {
        if (worker != null) {
            worker.interrupt();
        }
        if (infoPath != null) {
            List loader = topui.getResourceLoader().getResourceLoaderList();
            loader.remove(infoPath);
            topui.getProjectView().removeReference(infoPath);
            topui.getResourceLoader().removeLastSessionResource(infoPath);
        }
        if (path != null) {
            List docs = topui.getResourceLoader().getDocumentLoaderList();
            docs.remove(path);
        }
        //Remove the tab
        tview.removeTab(uid, resourceName);
    }

    public void nextResource() {
        next();
    }

    public void previousResource() {
        previous();
    }

    public void plusResource() {
        zoomPlus();
    }

    public void minusResource() {
        zoomMinus();
    }

    public String getInfoPath() {
        return this.infoPath;
    }
}
