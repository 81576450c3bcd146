// Stand-in for the platform class of this name: the header columns of one entity's sheet in an
// import template: per field its settings (caption, MustInput, the entity a reference points to).
package kd.hr.hies.business.export;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExportHeaderWriterFormat {
    private final String enityName;
    private final Map<String, Map<String, Object>> properties = new LinkedHashMap<>();

    public ExportHeaderWriterFormat(String enityName) {
        this.enityName = enityName;
    }

    public String getEnityName() {
        return enityName;
    }

    public Map<String, Map<String, Object>> getProperties() {
        return properties;
    }
}
