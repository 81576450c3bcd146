/*
 * Runs after the save transaction, grouping the saved organisations by the structure project each
 * one belongs to and handing each group to its own OrgStructWriter. For each record it works out
 * the org id, the project (getStructProjectId) and the parent. It collects parents in a
 * per-project map and start dates in one map shared by all groups. Writers are created only after
 * every record has been read, so all orgs of one project are placed in a single call, in input
 * order.
 */
package kd.hr.haos.opplugin.structproject;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.hr.haos.business.domain.otherstruct.helper.CustomStructHelper;
import kd.hr.haos.business.domain.structproject.service.impl.OrgStructWriter;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;

/**
 * 保存组织后把组织放到其架构方案中上级之下（新组织写当前架构数据，上级变了则调整，见 OrgStructWriter）。
 * 架构方案：记录的 structproject，否则操作参数 OP_STRUCT_PROJECT_ID_KEY，否则其他架构组织（otclassify 为架构类型）
 * 取其架构类型的架构，否则行政组织架构。上级：行政组织架构与其他架构的组织取 parentorg，其余方案取有值的
 * 架构上级字段（struct_org_parent_org、struct_parent_org），否则 parentorg；上级为自身或为空时为根组织。
 */
public class OrgStructSaveOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Checked in this order, and the first field holding a non-zero id wins, so
     * struct_org_parent_org takes precedence over struct_parent_org.
     */
    private static final String[] STRUCT_PARENT_FIELDS = {"struct_org_parent_org", "struct_parent_org"};

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Keyed by project id, then by org id; linked maps keep the order in which records
        // arrived, both across projects and within one project.
        Map<Long, Map<Long, Long>> projectParents = new LinkedHashMap<>(2);
        Map<Long, Date> startDates = new HashMap<>(e.getDataEntities().length);
        for (DynamicObject org : e.getDataEntities()) {
            // Versioned rows carry boid. The business object id is used when it is present and
            // non-zero, otherwise the row id; e.g. a version row with id 101 and boid 100 is
            // placed as 100.
            long orgId = org.containsProperty("boid") && org.getLong("boid") != 0L ? org.getLong("boid") : org.getLong("id");
            long structProjectId = getStructProjectId(org);
            // Zero means no project was resolved, for example an other-structure org whose type
            // has no structure; such a record is skipped.
            if (structProjectId == 0L) {
                continue;
            }
            // Zero when the record has no parentorg property.
            long parentId = org.containsProperty("parentorg") ? org.getLong("parentorg.id") : 0L;
            // Only the admin-org structure and other-structure orgs keep parentorg; every other
            // project prefers the structure parent fields.
            if (structProjectId != AdminOrgConstants.ADMINORG_STRUCT && !isOtherStructOrg(org)) {
                for (String field : STRUCT_PARENT_FIELDS) {
                    if (org.containsProperty(field) && org.getLong(field + ".id") != 0L) {
                        parentId = org.getLong(field + ".id");
                        break;
                    }
                }
            }
            // A self-parent is stored as 0 so the org becomes a root rather than its own child;
            // e.g. org 100 with parent 100 is stored as 100 -> 0. A later record for the same org
            // in the same project overwrites the earlier one.
            projectParents.computeIfAbsent(structProjectId, id -> new LinkedHashMap<>(16))
                    .put(orgId, parentId == orgId ? 0L : parentId);
            // Start dates are keyed only by org id, so if an org appears twice in the batch, the
            // date of its last record is kept.
            startDates.put(orgId, OrgStructWriter.startDate(org));
        }
        // Each writer receives the full startDates map, which covers the orgs of every project in
        // the batch.
        projectParents.forEach((structProjectId, parents) -> new OrgStructWriter(structProjectId).placeAll(parents, startDates));
    }

    /**
     * Resolution order: the record's own structproject, then the operation variable, then the
     * structure of the org's classify, then the admin-org structure constant.
     */
    private long getStructProjectId(DynamicObject org) {
        if (org.containsProperty("structproject") && org.getLong("structproject.id") != 0L) {
            return org.getLong("structproject.id");
        }
        // The variable must parse as a long; a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        String optionProjectId = getOption().getVariableValue("OP_STRUCT_PROJECT_ID_KEY");
        if (StringUtils.isNotEmpty(optionProjectId)) {
            return Long.parseLong(optionProjectId);
        }
        // A classify without a structure gives null, which is turned into 0 so the caller skips
        // the org.
        if (isOtherStructOrg(org)) {
            Long structureId = CustomStructHelper.getStructureId(org.getLong("otclassify.id"));
            return structureId == null ? 0L : structureId;
        }
        return AdminOrgConstants.ADMINORG_STRUCT;
    }

    /** 其他架构的组织：组织分类为架构类型 */
    private static boolean isOtherStructOrg(DynamicObject org) {
        // Decided from entity metadata, not from row data: the otclassify property must be base
        // data that points at haos_structtype, so every record of one entity type gets the same
        // answer.
        Object otClassify = org.getDynamicObjectType().getProperty("otclassify");
        return otClassify instanceof BasedataProp && "haos_structtype".equals(((BasedataProp) otClassify).getBaseEntityId());
    }
}
