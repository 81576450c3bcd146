// Stand-in for the platform class of this name: the records a reference column may match are about
// to be queried with these filters and fields; a plug-in may change them. importInvoke is false when
// a template's reference sheet is filled rather than rows imported.
package kd.hr.impt.common.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImptPluginContext;

public class BeforeQueryRefBdEventArgs extends ImptEventArgs {
    private final String fieldId;
    private final boolean importInvoke;
    private final Set<String> selectFields = new LinkedHashSet<>();
    private QFilter[] filters;

    public BeforeQueryRefBdEventArgs(ImptPluginContext context, String fieldId, QFilter[] filters, boolean importInvoke) {
        super(context);
        this.fieldId = fieldId;
        this.filters = filters;
        this.importInvoke = importInvoke;
    }

    public String getFieldId() {
        return fieldId;
    }

    public boolean isImportInvoke() {
        return importInvoke;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    /** A list of the filters that may be changed. */
    public List<QFilter> arrayToList(QFilter[] array) {
        return array == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(array));
    }

    /** Fields to read besides the defaults; the stand-in reads whole records, so all are there. */
    public Set<String> getSelectFields() {
        return selectFields;
    }
}
