// Stand-in for the platform class of this name: the older batch import for HR history-model data.
// What sets it apart is done by the host for every entity with these fields: the save gives a new
// record its own business object id (boid), and only current versions are matched for update.
package kd.hr.hbp.formplugin.web.history.impt;

import kd.bos.form.plugin.impt.BatchImportPlugin;

public class HisModelBatchImportPlugin extends BatchImportPlugin {
}
