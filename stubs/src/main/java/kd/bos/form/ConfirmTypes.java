// Stand-in for the form platform (kd.bos): the kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait, Warn
}
