// Stand-in for the form platform (kd.bos): a button.
package kd.bos.form.control;

public class Button extends Control {
}
