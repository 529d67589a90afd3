package unnamed;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps a flat row list of section headers and their items for a grid RecyclerView, and rebuilds
 * it when a section is toggled.
 */
public class SectionedMenu implements SectionToggleListener {
    private MenuAdapter adapter;
    private LinkedHashMap<Section, ArrayList<MenuItem2>> sectionItems =
            new LinkedHashMap<>();
    private ArrayList<Object> rows = new ArrayList<>();
    private HashMap<String, Section> sectionsByTitle =
            new HashMap<>();
    RecyclerView recyclerView;

    public SectionedMenu(
            Context context, RecyclerView list, SectionCallback sectionCallback, int spanCount) {
        GridLayoutManager layoutManager =
                new GridLayoutManager(context, spanCount);
        list.setLayoutManager(layoutManager);
        adapter = new MenuAdapter(
                context, rows, layoutManager, sectionCallback, this);
        list.setAdapter(adapter);
        recyclerView = list;
    }
    public void refresh() {
        rebuildRows();
        adapter.notifyDataSetChanged();
    }

    /**
     * Sections show in the order they were added, because sectionItems is a LinkedHashMap.
     */
    public void addSection(String title, ArrayList<MenuItem2> items) {
        Section section = new Section(title);
        sectionsByTitle.put(title, section);
        sectionItems.put(section, items);
    }

    // Flattens the sections into rows; items are only shown for enabled sections
    private void rebuildRows() {
        rows.clear();
        for (Map.Entry<Section, ArrayList<MenuItem2>> entry
                : sectionItems.entrySet()) {
            rows.add(entry.getKey());
            if (entry.getKey().getEnabled()) {
                rows.addAll(entry.getValue());
            }
        }
    }

    @Override
    public void onSectionToggled(Section section, boolean isExpanded) {
        // A toggle that arrives while RecyclerView is computing layout is dropped, not deferred,
        // because notifyDataSetChanged is not allowed during layout.
        if (!recyclerView.isComputingLayout()) {
            section.setEnabled(isExpanded);
            refresh();
        }
    }

}
