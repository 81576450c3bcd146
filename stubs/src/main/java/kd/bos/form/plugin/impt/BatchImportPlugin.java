// Stand-in for the platform class of this name: a plug-in of the older batch import. It gets the
// import's context, may rewrite the rows before they are saved, and names what the framework uses:
// the import type, the key fields that find a stored record, the fields an override may change and
// the save operation with the web API that runs it.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.host.Meta;

public class BatchImportPlugin {
    private ImportContext context;

    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.context = ctx;
        return this;
    }

    /** Called with the rows about to be saved; the default changes nothing. */
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
    }

    public String getDefaultImportType() {
        return "new";
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    /** Every field of the imported entity but its id and entries. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(Meta.entityOf(context.getBillFormId())).getProperties()) {
            if (!"id".equals(p.getName()) && !(p instanceof EntryProp)) {
                items.add(new ComboItem(p.getDisplayName(), p.getName()));
            }
        }
        return items;
    }

    public String getImportSaveOpNum() {
        return "save";
    }

    public AbstractOperateWebApi getSaveWebApi() {
        AbstractOperateWebApi api = new AbstractOperateWebApi() {
        };
        api.setOperationNumber(getImportSaveOpNum());
        return api;
    }
}
