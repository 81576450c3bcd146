// Stand-in for the platform interface of this name: hears clicks on suffix icons of tree nodes.
package kd.bos.form.control.events;

public interface TreeSuffixIconClickListener {
    void treeSuffixIconClick(TreeSuffixIconClickEvent evt);
}
