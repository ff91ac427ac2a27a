// A small stand-in for the launcher's Launcher activity, with only the members the hider calls:
// a hotseat of five cells, a workspace, the model and its writer. On create it shows the items
// already in the model and starts the hider's modules, as the hider's launcher does.
package com.android.launcher3;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.launcher3.model.ModelWriter;
import com.seltatra.hider.component.ModuleInitializer;
import com.seltatra.hider.launcher.EventBus;

public class Launcher extends Activity {
    static {
        // Once per process, as at the launcher's start
        ModuleInitializer.initModules();
    }

    private LauncherModel model;
    private final ModelWriter modelWriter = new ModelWriter();
    private final CellLayout hotseat = new CellLayout(5, 1);
    private final Workspace workspace = new Workspace(this, 2, 4, 5);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model = new LauncherModel(this);
        for (ItemInfo item : LauncherModel.sBgDataModel.itemsIdMap) {
            workspace.addInScreen(createShortcut(getCellLayout(item.container, item.screenId), item), item);
        }
        EventBus.getInstance().setLauncher(this);
        EventBus.getInstance().loadAsync(this);
    }

    public LauncherModel getModel() {
        return model;
    }

    public ModelWriter getModelWriter() {
        return modelWriter;
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    public CellLayout getCellLayout(int container, int screenId) {
        return container == LauncherSettings.Favorites.CONTAINER_HOTSEAT
                ? hotseat : workspace.getScreen(screenId);
    }

    public View createShortcut(CellLayout parent, ItemInfo info) {
        TextView view = new TextView(this);
        view.setText(info.title);
        view.setTag(info);
        return view;
    }
}
