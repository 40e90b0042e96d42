// Stand-in for the form platform (kd.bos): the button a user answered a message box with.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK, None
}
