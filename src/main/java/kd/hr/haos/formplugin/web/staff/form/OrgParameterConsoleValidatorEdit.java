/*
 * Declares an empty form plugin that keeps all behaviour inherited from HRDataBaseEdit.
 */
package kd.hr.haos.formplugin.web.staff.form;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class OrgParameterConsoleValidatorEdit extends HRDataBaseEdit {
}
