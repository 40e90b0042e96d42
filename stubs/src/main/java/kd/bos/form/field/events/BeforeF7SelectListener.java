// Stand-in for the form platform (kd.bos): listens before an F7 lookup opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent e);
}
