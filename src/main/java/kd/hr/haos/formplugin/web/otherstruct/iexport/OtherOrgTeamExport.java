/*
 * Before export rows are written, the values in the "rolecount" and "personcount" columns are
 * replaced with live counts. The counts come from OtherOrgDataHelper, keyed by each row's org id.
 * Row ids come from rowDataPkIds under "default", whose keys start at 1 while data rows start at
 * 0. Any exception is logged and the rows keep whatever was written up to that point.
 */
package kd.hr.haos.formplugin.web.otherstruct.iexport;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.KeyValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.haos.business.domain.otherstruct.helper.OtherOrgDataHelper;

public class OtherOrgTeamExport implements HRExportPlugin {
    private static Log LOGGER = LogFactory.getLog(OtherOrgTeamExport.class);

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs beforeWriteDataEventArgs) {
        List<KeyValue> keys = beforeWriteDataEventArgs.getFieldCaptions();
        List<List<Object>> dataRows = beforeWriteDataEventArgs.getListDataRows();
        Map<Integer, Map<String, Object>> rowDataPkIds = beforeWriteDataEventArgs.getRowDataPkIds();
        
        int roleNumIndex = -1;
        int personNumIndex = -1;

        if (keys == null || keys.isEmpty() || dataRows == null || dataRows.isEmpty() || rowDataPkIds == null || rowDataPkIds.isEmpty()) {
            return;
        }
        try {
            for (KeyValue keyVal : keys) {
                if ("rolecount".equals(keyVal.key)) {
                    // A data row's column position is the caption seq plus one; for example, seq 2
                    // maps to dataRow index 3.
                    roleNumIndex = keyVal.seq + 1;
                    continue;
                }
                if ("personcount".equals(keyVal.key)) {
                    personNumIndex = keyVal.seq + 1;
                }
            }

            // When neither count column is exported, the rows are returned unchanged and no counts
            // are queried.
            if (roleNumIndex == -1 && personNumIndex == -1) {
                return;
            }

            // All row ids are collected for one batch query per count type; a row without
            // "default" contributes 0L.
            List<Long> orgIds = rowDataPkIds.values().stream().map(val -> (Long)val.getOrDefault("default", 0L)).collect(Collectors.toList());
            Map<Long, Integer> orgTeamRoleCountMap = OtherOrgDataHelper.countByOrgForRoleIds(orgIds);
            Map<Long, Integer> orgTeamEmpCountMap = OtherOrgDataHelper.countByOrgForPersonIds(orgIds);

            for (int index = 0; index < dataRows.size(); index++) {
                List<Object> dataRow = dataRows.get(index);

                // Row index 0 reads pk entry 1; rows without an id keep their exported values.
                if (rowDataPkIds.get(index + 1) == null || rowDataPkIds.get(index + 1).get("default") == null) {
                    continue;
                }

                Long id = (Long)rowDataPkIds.get(index + 1).getOrDefault("default", 0L);
                if (roleNumIndex != -1) {
                    Integer count = orgTeamRoleCountMap.getOrDefault(id, 0);
                    // Orgs absent from the count map are written as 0.
                    dataRow.set(roleNumIndex, count != null ? count : 0);
                }
                if (personNumIndex != -1) {
                    Integer count = orgTeamEmpCountMap.getOrDefault(id, 0);
                    dataRow.set(personNumIndex, count != null ? count : 0);
                }
            }
        } catch (Exception e) {
            LOGGER.error("beforeWriteData ex:", e);
        }
    }
}
