package app.media;

import java.util.List;

public class ModuleBundle {

    ModuleConfig info;
    List<ModuleEntry> items;

	public ModuleBundle(List<ModuleEntry> items, ModuleConfig info, int reserved) {
        this.items = items;
        this.info = info;
    }

    public ModuleConfig getInfo() {
        return info;
    }

    public List<ModuleEntry> getItems() {
        return items;
    }
    
}
