/*
 * Keeps a back/forward list of Entry objects for one WebEngine, with index marking the current
 * entry. Browser commits each finished navigation through update, while set moves index and loads
 * the target; that load returns through update with a matching location, so only its title is
 * refreshed and forward entries survive.
 */
package translator.browser;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.web.WebEngine;

/**
 * 浏览历史记录
 */
public final class History {

    private final WebEngine engine;
    private final List<Entry> list = new ArrayList<Entry>();

    /**
     * Position of the current entry; 0 while the list is empty.
     */
    private int index;

    /**
     * 构造函数
     * @param engine FX内置浏览器
     */
    public History(WebEngine engine) {
        this.engine = engine;
    }

    /**
     * 获取历史记录
     * @param offset 相对当前位置的偏移
     * @return Entry，超出范围时为null
     */
    public Entry get(int offset) {
        // Relative to index: with three entries and index 2, get(-1) is the second entry and
        // get(1) is null.
        offset += index;
        return 0 <= offset && offset < list.size() ? list.get(offset) : null;
    }

    public void set(int offset) {
        final Entry entry = get(offset);

        if (entry != null) {
            int old = index;
            index += offset;

            Helpers.doAction(new Runnable() {
                @Override
                public void run() {
                    engine.load(entry.getLocation());
                }
            });
        }
    }

    public void update(Entry entry) {
        if (entry != null) {
            if (list.isEmpty()) {
                list.add(entry);
            }
            else if (list.get(index).getLocation().equals(entry.getLocation())) {
                list.get(index).setTitle(entry.getTitle());
            }
            else {
                // A new location drops everything after the current entry: from A, B, C at index
                // 0, adding D leaves A, D with index 1.
                index++;
                while(index < list.size()) {
                    list.remove(index);
                }
                list.add(entry);
            }
        }
    }

    public void update(String title) {
        if (!list.isEmpty()) {
            list.get(index).setTitle(title);
        }
    }

    public boolean hasPrevious() {
        return get(-1) != null;
    }

    public boolean hasNext() {
        return get(1) != null;
    }


}
