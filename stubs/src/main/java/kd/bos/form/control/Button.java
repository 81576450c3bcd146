// Stand-in for the platform class of this name: a button.
package kd.bos.form.control;

public class Button extends Control {}
