// Stand-in for the form platform (kd.bos): the operation that deletes the selected rows of the entry named by its entryId parameter.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {

    public DeleteEntry(String operateKey) {
        super(operateKey);
    }
}
