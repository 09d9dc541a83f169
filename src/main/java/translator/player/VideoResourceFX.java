/*
 * Wraps one video file or URL as a resource shown in a tab of the main view. A resource is built
 * either from a File or from saved ResourceInfo, and each instance takes a fresh id from
 * ResourceView's counter. setMainView stores the view and creates the tab holding a VideoPane, so
 * it must run before closeResource. closeResource unregisters the resource, and it removes the tab
 * and disposes the player only when FX.canImplicitExitSet is true.
 */
package translator.player;

import java.io.File;
import java.net.MalformedURLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import translator.AppPreferences;
import translator.DefaultResource;
import translator.MainView;
import translator.MySwingWorker;
import translator.ResourceInfo;
import translator.ResourceView;
import translator.TabView;
import translator.javafx.FX;

public class VideoResourceFX extends DefaultResource {

    private MainView topui;
    private TabView tview;
    private String infopath;
    private String path;
    private String resourceName;
    private MySwingWorker worker;
    private VideoPane videoPane;
    private String uid;

    public VideoResourceFX(File file, String name) {
        try {
            // The file becomes a "file:" URL string, which createHTMLTab accepts.
            path = file.toURI().toURL().toExternalForm();
            // Post-increment: this instance takes the current counter value and the next one gets
            // one more.
            uid = Integer.toString(ResourceView.uniqueResourceID++);
            infopath = null;
            if (name != null) {
                resourceName = name;
            } else {
                resourceName = file.getName();
            }
        } catch (MalformedURLException ex) {
            JOptionPane.showMessageDialog(topui, ex.getMessage());
            Logger.getLogger(VideoResourceFX.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Built from ResourceInfo, the resource also keeps its info path, which closeResource uses to
     * unregister it.
     */
    public VideoResourceFX(ResourceInfo ri) {
        uid = Integer.toString(ResourceView.uniqueResourceID++);
        path = ri.getResourceAddress();
        infopath = ri.getInfoPath();
        // The name is the text after the last separator, tried first as AppPreferences.fs and then
        // as '/', minus its last four characters; for example, "proj/clip.abcd" gives "clip". With
        // no separator at all, the address is used as the name.
        int i = infopath.lastIndexOf(AppPreferences.fs);
        if (i == -1) {
            // using utility file separator
            i = infopath.lastIndexOf('/');
        }
        if (i != -1) {
            resourceName = infopath.substring(i + 1, infopath.length() - 4);
        } else {
            resourceName = path;
        }
    }

    @Override
    public void setMainView(MainView topui) {
        this.topui = topui;
        // closeResource relies on the view and tab view stored here.
        this.tview = topui.getTabView();
        createHTMLTab();
    }

    @Override
    public void search(String okey, String rep) {
    }

    private void next() {

    }

    private void previous() {

    }

    @Override
    public void stopSearch() {
    }

    private void createHTMLTab() {
        if (path != null) {
            if (path.startsWith("www")) {
                path = "http://" + path;
            }
            if (path.startsWith("http") || path.startsWith("file:")) {
                videoPane = new VideoPane(path);
            }
        }
        if (videoPane == null) {
            return;
        }
        // The same uid is passed to removeTab when the resource closes.
        videoPane.setName(uid);
        tview.addTab(this, resourceName, videoPane);
    }

    @Override
    public void newResource() {
        // nothing here
    }

    @Override
    public void openResource() {
        // nothing here
    }

    @Override
    public void saveResource() {
        // nothing here
    }

    @Override
    public void saveAsResource() {
        // nothing here
    }

    @Override
    public void closeResource() {
        if (worker != null) {
            worker.interrupt();
        }
        // Only resources created from ResourceInfo have an info path to remove from the loader
        // list, the project references and the last session.
        if (infopath != null) {
            List loader = topui.getResourceLoader().getResourceLoaderList();
            loader.remove(infopath);
            topui.getProjectView().removeReference(infopath);
            topui.getResourceLoader().removeLastSessionResource(infopath);
        }
        topui.getResourceView().removeWebResource(this);
        // When FX.canImplicitExitSet is false, the tab and the player are left in place.
        if (FX.canImplicitExitSet) {
            tview.removeTab(uid, resourceName);
        }
        if (videoPane != null && FX.canImplicitExitSet) {
            videoPane.disposeComponent();
        }
    }

    @Override
    public void nextResource() {
        next();
    }

    @Override
    public void previousResource() {
        previous();
    }

    @Override
    public void plusResource() {
    }

    @Override
    public void minusResource() {
    }

    @Override
    public String getInfoPath() {
        return infopath;
    }

    @Override
    public String getLocation() {
        return resourceName;
    }

    public String getResourceAddress() {
        return path;
    }
}
