// Stand-in for the platform class of this name: the editor of a multi-select reference field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
