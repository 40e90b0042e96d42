// Stand-in for the form platform (kd.bos): the editor of a decimal field.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
